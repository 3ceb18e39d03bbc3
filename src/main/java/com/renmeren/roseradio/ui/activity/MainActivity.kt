/*
 * Hosts the radio's tabbed home screen: five menu items swap fragments into fragment_container,
 * and a side ModeMenuView lists the chosen tab's modes. onClick picks or lazily creates the tab
 * fragment, fills the side menu from it and hands off to movingMenu. movingMenu animates the side
 * menu's width with a ConstraintSet transition and swaps the fragment only when that transition
 * ends. isFragmentChange blocks further clicks until the transition ends, pauses or is cancelled.
 * The activity also binds the playback service into the shared mService and sends side-menu picks
 * back to the selected fragment.
 */
package com.renmeren.roseradio.ui.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import com.renmeren.roseradio.IRadioMediaPlayService
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseActivity
import com.renmeren.roseradio.common.BaseFragment
import com.renmeren.roseradio.listener.OnChangeListener
import com.renmeren.roseradio.listener.OnModeChangeListener
import com.renmeren.roseradio.ui.fragment.RadioExplorerFragment
import com.renmeren.roseradio.ui.fragment.RadioMainFragment
import com.renmeren.roseradio.ui.fragment.RadioMyFragment
import com.renmeren.roseradio.ui.fragment.RadioReserveFragment
import com.renmeren.roseradio.ui.fragment.RadioSettingFragment
import com.renmeren.roseradio.ui.fragment.TabBaseFragment
import com.renmeren.roseradio.ui.fragment.TabMainBaseFragment
import com.renmeren.roseradio.ui.view.ModeMenuView
import com.renmeren.roseradio.utils.Utils

class MainActivity : BaseActivity(), View.OnClickListener, OnChangeListener, OnModeChangeListener {

    // Fragments
    // main
    var mainTab: RadioMainFragment? = null

    // explorer
    lateinit var explorerTab: RadioExplorerFragment

    // my radio
    lateinit var myRadioTab: RadioMyFragment

    // reserve
    lateinit var reserveTab: RadioReserveFragment

    // setting
    lateinit var settingTab: RadioSettingFragment



    // layouts
    private var mClMain: ConstraintLayout? = null
    /**
     * Side mode menu; its width is 0 when collapsed and featured_menu_width when open.
     */
    private var mCusAdviceMenuView: ModeMenuView? = null

    /**
     * The last clicked menu item, deselected when the next click arrives.
     */
    private var mllCurrentMenu: LinearLayout? = null
    private var mIsBound = false

    /**
     * The fragment now in fragment_container; it changes only in movingMenu's onTransitionEnd,
     * after the animation.
     */
    var mSelectFg: BaseFragment? = null
    /**
     * Set by movingMenu and cleared by the transition's end, pause or cancel callbacks; onClick
     * ignores clicks while it is true.
     */
    var isFragmentChange = false




    companion object {
        /**
         * Shared by every instance and set only in onServiceConnected, so reading it before the
         * first connection throws UninitializedPropertyAccessException.
         */
        lateinit var mService: IRadioMediaPlayService
    }
    lateinit var conn: ServiceConnection

    /*************************************************
     * Overrides
     *************************************************/

    override fun onDestroy() {
        super.onDestroy()

        // The flag is cleared before unbinding, so a second pass through here cannot unbind the
        // same connection again.
        if(mIsBound){
            mIsBound = false
            unbindService(conn)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        initBinder()
    }

    override fun init() {
        mClMain = findViewById(R.id.cl_main)

        mCusAdviceMenuView = findViewById(R.id.cus_sub_menu)
        mCusAdviceMenuView?.listener = menuListener

        val leftMenu = findViewById<LinearLayout>(R.id.ll_home)
        leftMenu.setOnClickListener(this)

        findViewById<LinearLayout>(R.id.ll_explorer).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_my_radio).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_reserve).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_my_setting).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_home).setOnClickListener(onClickListener)

        mContext.sendBroadcast(Intent("com.renmeren.common.ACTION_ROSE_RADIO_AUTO_PLAY"))

        initTab()
    }


    /*************************************************
     * Initialization
     *************************************************/

    fun initBinder(){
        val intent = Intent()
        intent.setComponent(ComponentName(packageName, "com.renmeren.roseradio.service.RadioMediaPlayService"));

        // mIsBound follows bindService, so onDestroy unbinds even when the service has not
        // connected yet or its process has died.
        conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // Wraps the binder in the AIDL proxy that the rest of the app reaches through
                // MainActivity.mService.
                mService = IRadioMediaPlayService.Stub.asInterface(service)
                mIsBound = true
            }

            override fun onServiceDisconnected(name: ComponentName) {
            }

        };
        mIsBound = bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    private fun initTab() {
        val cs = ConstraintSet()
        // Resets to the XML constraints with the side menu at width 0, so the menu starts
        // collapsed and the first movingMenu call opens it.
        cs.clone(mContext, R.layout.activity_main)
        cs.constrainWidth(mCusAdviceMenuView!!.id, 0)
        cs.applyTo(mClMain)

        mainTab = RadioMainFragment()

        // ll_home is marked current up front, so the delayed click below deselects it and then
        // toggles it back to selected.
        mllCurrentMenu = findViewById(R.id.ll_home)

        mainTab?.let {
            // The click runs 500 ms later through onClick. mSelectFg is still null then, so
            // movingMenu gets isChange false, opens the side menu and places mainTab.
            Handler().postDelayed({
                findViewById<LinearLayout>(R.id.ll_home).performClick()
            }, 500)
        }
    }


    /*************************************************
     * Click Listeners
     *************************************************/

    override fun onClick(v: View?) {
        // A click that lands during a running transition is dropped, not queued.
        if(isFragmentChange) return
        if(v != null){
            mllCurrentMenu?.isSelected = false
            val fg = when(v.id){
                R.id.ll_home -> {
                    mainTab
                }

                R.id.ll_explorer -> {
                    if(!::explorerTab.isInitialized){
                        explorerTab = RadioExplorerFragment()
                    }
                    explorerTab
                }

                R.id.ll_my_radio -> {
                    if(!::myRadioTab.isInitialized){
                        myRadioTab = RadioMyFragment()
                    }
                    myRadioTab
                }

                R.id.ll_reserve -> {
                    if(!::reserveTab.isInitialized){
                        reserveTab = RadioReserveFragment()
                    }
                    reserveTab
                }

                R.id.ll_my_setting -> {
                    if(!::settingTab.isInitialized){
                        settingTab = RadioSettingFragment()
                    }
                    settingTab
                }


                else -> mainTab
            }


            fg?.let {
                // Only TabMainBaseFragment tabs supply modes; other tabs leave the side menu's
                // previous data in place.
                if(it is TabMainBaseFragment){
                    mCusAdviceMenuView?.setData(it.getModeArr(), it.getCurrentPosition(), it)
                }

                // isChange is true when the selected tab is clicked again, which movingMenu uses
                // to toggle the side menu rather than swap fragments.
                movingMenu(it, mSelectFg == it)
            }
            // The previous item was just deselected. A new item turns on, and re-clicking the
            // current one goes false and then back to true, so it stays selected.
            v.isSelected = !v.isSelected

            // The cast holds because every view registered with this listener is a LinearLayout.
            mllCurrentMenu = v as LinearLayout
        }
    }

    private val onClickListener = View.OnClickListener {
        if(it != null) when(it.id){
            R.id.iv_home -> {
                // The target action is carried in the BR_KEY extra rather than as the broadcast's
                // own action.
                val commandIntent = Intent("com.renmeren.common.ACTION_ROSE_SERVICE")
                commandIntent.putExtra("BR_KEY", "com.renmeren.common.ACTION_HOME_COMMAND_EVENT")
                sendBroadcast(commandIntent)
            }
        }
    }


    var menuListener: ModeMenuView.ModeMenuListener = object : ModeMenuView.ModeMenuListener{
        override fun onSelectMenu(position: Int) {
            // Forwards a side-menu pick to the selected fragment with the mode at that index; an
            // out-of-range position is ignored.
            if(mSelectFg is TabBaseFragment)
                (mSelectFg as TabBaseFragment).let {
                    val arr = it.modeArr
                    if(arr.size > position){
                        it.onModeResponse(arr.get(position), position)
                    }
                }
        }
    }




    private fun movingMenu(nextFg:BaseFragment, isChange: Boolean){

        // Set before the transition is built, so clicks stay blocked for the whole animation.
        isFragmentChange = true
        val autoTransition = AutoTransition()

        autoTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {

                // The fragment is notified even when the activity is already destroyed; only the
                // transaction below is skipped.
                nextFg.onChangeFragment()
                if(isDestroyed){
                    return
                }
                // Re-clicking the current tab keeps the same fragment, so no replace is issued.
                // commitAllowingStateLoss lets the replace run even after state has been saved.
                if(mSelectFg != nextFg){
                    mSelectFg = nextFg
                    supportFragmentManager.beginTransaction().replace(R.id.fragment_container, nextFg as Fragment).commitAllowingStateLoss()
                }
                endFragmentChange()

                mCusAdviceMenuView?.let{
                    // After the animation a collapsed menu, at width 0, can no longer take focus,
                    // and an opened one can.
                    it.isFocusable = it.width != 0
                }
            }

            override fun onTransitionResume(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
                // Pause and cancel also clear the flag; otherwise clicks would stay blocked.
                endFragmentChange()

            }

            override fun onTransitionCancel(transition: Transition) {
                endFragmentChange()

            }

            override fun onTransitionStart(transition: Transition) {

            }

            private fun endFragmentChange(){
                isFragmentChange = false
            }
        })

        if(mCusAdviceMenuView != null){
            var width = mCusAdviceMenuView!!.width
            val featuredId = mCusAdviceMenuView!!.id
            TransitionManager.beginDelayedTransition(mClMain, autoTransition)

            val constraintSet = ConstraintSet()
            constraintSet.clone(mContext, R.layout.activity_main)
            var toWidth = 0
            // The My Radio and Settings tabs always collapse the side menu, since toWidth stays 0.
            if(nextFg !is RadioMyFragment && nextFg !is RadioSettingFragment) {
                mCusAdviceMenuView!!.setVisible(View.VISIBLE)
                // Re-clicking the current tab toggles the menu. Example: width 0 gives toWidth =
                // featured_menu_width, which opens it; a nonzero width leaves toWidth 0, which
                // closes it.
                if (isChange) {
                    if (width == 0) {
                        constraintSet.setVisibility(featuredId, View.VISIBLE)
                        if (width == 0) {
                            toWidth = Utils.getDimension(R.dimen.featured_menu_width)
                        }
                    }
                } else {
                    // A different tab always opens the menu to featured_menu_width, whatever its
                    // current width.
                    constraintSet.setVisibility(featuredId, View.VISIBLE)
                    toWidth = Utils.getDimension(R.dimen.featured_menu_width)
                }
            }
            // The width is applied inside the delayed transition begun above, so the change
            // animates.
            constraintSet.constrainWidth(featuredId, toWidth)
            constraintSet.applyTo(mClMain)
        }
    }

    override fun onModeChangeFg(fg: TabMainBaseFragment?) {
        // fg must not be null here. The menu is only touched when the current position is inside
        // the mode array.
        val currentPosition = fg!!.getCurrentPosition()
        if(fg.getModeArr() != null && fg.getModeArr().size > currentPosition)
            mCusAdviceMenuView?.let{
                // An empty menu is filled with the fragment's modes; otherwise only its focus
                // moves to the current position.
                if(it.getAdapter().arr.size == 0){
                    it.setData(fg.getModeArr(), currentPosition)
                }else{
                    it.setFocusPosition(currentPosition)
                }
            }
    }
}
