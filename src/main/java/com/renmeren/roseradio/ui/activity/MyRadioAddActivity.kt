/*
 * Runs a form for adding or editing a personal radio channel, with a title, a stream URL, one
 * genre, one language, one region and an optional thumbnail. The mode and any channel being edited
 * come from the launching intent. A broadcast delivers a chosen image URL, and ImageConvertManager
 * turns it into bytes that are kept in mBitmapdata. On confirm the form is checked, and if image
 * bytes exist they are uploaded first so the returned file id can go into the add or edit request.
 * Otherwise the request is sent at once. Every network call shares one Disposable, and success
 * posts an UpdateEvent and closes the screen.
 */
package com.renmeren.roseradio.ui.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renmeren.remotecontrol.define.ControlConst
import com.renmeren.roseradio.R
import com.renmeren.roseradio.common.BaseActivity
import com.renmeren.roseradio.common.ImageConvertManager
import com.renmeren.roseradio.data.MyRadioChannelData
import com.renmeren.roseradio.data.MyRadioChannelResponse
import com.renmeren.roseradio.data.RadioChannelData
import com.renmeren.roseradio.data.RadioGenreData
import com.renmeren.roseradio.data.RadioLanguageData
import com.renmeren.roseradio.data.RadioRegionData
import com.renmeren.roseradio.data.RadioThumbData
import com.renmeren.roseradio.data.RadioThumbNailResponse
import com.renmeren.roseradio.eventbus.BusProvider
import com.renmeren.roseradio.eventbus.UpdateEvent
import com.renmeren.roseradio.network.RoseRadioAPI
import com.renmeren.roseradio.network.RoseRadioServiceGenerator
import com.renmeren.roseradio.ui.dialog.CustomListDialog
import com.renmeren.roseradio.ui.dialog.MyRadioListDialog
import com.renmeren.roseradio.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response

/**
 * Implements View.OnClickListener so that the single onClick handles every clickable view that
 * init registers.
 */
class MyRadioAddActivity : BaseActivity(), View.OnClickListener {

    private var mIvThumbnail: ImageView? = null
    private var mTvSubHeader: TextView? = null

    private var mTvGenre: TextView? = null
    private var mTvLanguage: TextView? = null
    private var mTvRegion: TextView? = null

    private var mEtTitle: EditText? = null
    private var mEtUrl: EditText? = null
    private var mPbLoading: ProgressBar? = null

    /**
     * Taken from the intent in init. Only ADD selects the add endpoint, and any other value is
     * sent to the edit endpoint.
     */
    private var mModifyType: TYPE? = null

    /**
     * The request payload, built up by setEditData and the three picker dialogs. It is created
     * lazily and may still be null at confirm time, when an empty instance is used instead.
     */
    private var mMyChannelData: MyRadioChannelData? = null

    /**
     * Converted thumbnail bytes. A non-null value makes confirm upload the image before saving the
     * channel, and choosing the default image clears it.
     */
    private var mBitmapdata: ByteArray? = null

    private var mMainProfileImageManager: ImageConvertManager? = null

    /**
     * Holds the one request in flight. Each new call disposes the previous one before replacing
     * it, and onDestroy disposes whatever is left.
     */
    private var getDataObservable: Disposable? = null

    /**
     * Used only as the extra key that carries the current title to the image search activity.
     */
    private var ALBUM_TITLE = "album_title"

    companion object {
        const val MODIFY_TYPE = "modify_type"
        const val CHANNEL_ITEM = "channel_item"

        /**
         * Row positions in the image-choice dialog, matched in its onConfirm callback.
         */
        const val INTERNET_IMAGE = 0
        const val DEFAULT_IMAGE = 1
    }

    enum class TYPE {
        EDIT,
        ADD
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so these two calls must stay
     * paired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_radio_add)
        registerIntent()
    }

    override fun init() {
        mIvThumbnail = findViewById(R.id.iv_thumb)
        mTvSubHeader = findViewById(R.id.tv_sub_header)

        mTvGenre = findViewById(R.id.tv_genre)
        mTvLanguage = findViewById(R.id.tv_language)
        mTvRegion = findViewById(R.id.tv_region)

        mEtTitle = findViewById(R.id.et_name)
        mEtUrl = findViewById(R.id.et_url)
        mPbLoading = findViewById(R.id.pb_loading)

        // The manager is given the progress bar, and the listener routes converted bytes back to
        // onImageConverted.
        mMainProfileImageManager = ImageConvertManager(mPbLoading)
        mMainProfileImageManager!!.setListener(listener)

        // The MODIFY_TYPE extra must be present. Casting a missing extra with as TYPE throws, so
        // every caller must pass it.
        mModifyType = intent.getSerializableExtra(MODIFY_TYPE) as TYPE
        if(mModifyType == TYPE.ADD){
            mTvSubHeader?.text = getString(R.string.radio_channel_add)
        } else {
            mTvSubHeader?.text = getString(R.string.radio_channel_modify)
            // In edit mode a missing CHANNEL_ITEM leaves the form empty, but confirm still goes to
            // the edit endpoint.
            val item = intent.getParcelableExtra<RadioChannelData>(CHANNEL_ITEM)

            if(null != item){
                setEditData(item)
            }
        }

        mTvGenre?.setOnClickListener(this)
        mTvLanguage?.setOnClickListener(this)
        mTvRegion?.setOnClickListener(this)

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_home).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rl_image_search).setOnClickListener(this)
    }

    /**
     * Copies the title and URL into the fields, then takes only the first entry of each genre,
     * region and language list. It shows that entry's name and stores only its id in the payload.
     * For example, genres [Jazz id 3, Pop id 5] display "Jazz" and give a payload genre list of
     * [id 3]. It also copies the channel id and the file id, so a later edit targets this channel
     * and keeps its current image unless a new one is uploaded.
     */
    fun setEditData(item: RadioChannelData){
        mEtTitle?.setText(item.title)
        mEtUrl?.setText(item.url)

        // Created before any list is filled, because the blocks below dereference it with !!.
        if(null == mMyChannelData){
            mMyChannelData = MyRadioChannelData()
        }

        item.genres?.apply {
            if(this.size > 0){
                this[0].apply {
                    mTvGenre?.text = this.name
                    if(this.id != null){
                        val genrs = RadioGenreData()
                        genrs.id = this.id
                        // The list is appended to without being cleared. The picker handlers in
                        // onClick clear it before adding their choice.
                        if(mMyChannelData!!.genres == null){
                            mMyChannelData!!.genres = ArrayList<RadioGenreData>()
                        }
                        mMyChannelData!!.genres?.add(genrs)

                    }
                }
            }
        }

        item.regions?.apply {
            if(this.size > 0){
                this[0].apply {
                    mTvRegion?.text = this.name
                    if(this.id != null){
                        val region = RadioRegionData()
                        region.id = this.id
                        if(mMyChannelData!!.regions == null){
                            mMyChannelData!!.regions = ArrayList<RadioRegionData>()
                        }
                        mMyChannelData!!.regions?.add(region)
                    }
                }
            }
        }

        item.languages?.apply {
            if(this.size > 0){
                this[0].apply{
                    mTvLanguage?.text = this.name
                    if(this.id != null){
                        val language = RadioLanguageData()
                        language.id = this.id
                        if(mMyChannelData!!.languages == null){
                            mMyChannelData!!.languages = ArrayList<RadioLanguageData>()
                        }
                        mMyChannelData!!.languages?.add(language)
                    }
                }
            }
        }

        // The id identifies the existing channel in the edit request.
        item.id?.apply {
            mMyChannelData!!.id = this
        }

        // Keeping the existing file id lets a save with no new image keep the current thumbnail.
        item.fileId?.apply {
            mMyChannelData!!.fileId = this
        }

        // The remote thumbnail is only displayed. mBitmapdata stays null, so confirming does not
        // upload it again.
        item.imageUrl?.apply {
            mIvThumbnail?.let {
                Glide.with(mContext).load(this.trim())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .apply(RequestOptions().centerCrop().placeholder(R.drawable.ic_def_45).error(R.drawable.ic_def_45))
                        .transition(DrawableTransitionOptions().crossFade())
                        .into(it)
            }
        }
    }


    /**
     * The filter holds the single action that mIntentReceiver handles.
     */
    private fun registerIntent() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renmeren.common.ACTION_ROSE_RADIO_IMAGE_URL")
        mContext.registerReceiver(mIntentReceiver, intentFilter)
    }

    /**
     * Disposing here cancels a pending request, so its callbacks do not run against a destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mIntentReceiver)
        getDataObservable?.dispose()
    }

    /**
     * Intent Receiver
     */
    private val mIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Ignores intents with no action, then acts only on the image URL action registered in
        // registerIntent.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) return
            when (intent.action) {
                "com.renmeren.common.ACTION_ROSE_RADIO_IMAGE_URL" -> {
                    // Two URLs may arrive; the link URL is used first when present.
                    val url = intent.getStringExtra("Value")?.trim()
                    val linkUrl = intent.getStringExtra("Value2")?.trim()
                    Log.d("MyRadioAddActivity", "Received image URL from search: $url / linkUrl : $linkUrl")

                    // Both URLs are passed when the link URL is non-empty, and only the image URL
                    // is passed otherwise. If both are empty nothing happens.
                    mMainProfileImageManager?.let { manager ->
                        when {
                            !linkUrl.isNullOrEmpty() -> {
                                manager.getImageTobyte(linkUrl, url)
                            }
                            !url.isNullOrEmpty() -> {
                                manager.getImageTobyte(url)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Public so the manager can call it back; it only forwards the converted bytes to
     * onImageConverted.
     */
    var listener: ImageConvertManager.onConvertListener =
        ImageConvertManager.onConvertListener { data -> onImageConverted(data) }

    /**
     * Stores the result even when it is null, which clears any earlier bytes. It shows non-null
     * bytes in the thumbnail and hides the progress bar in every case.
     */
    private fun onImageConverted(data: ByteArray?) {
        mBitmapdata = data
        mIvThumbnail?.let { iv ->
            data?.let {
                Glide.with(mContext).load(it)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .apply(RequestOptions().centerCrop().placeholder(R.drawable.ic_def_45).error(R.drawable.ic_def_45))
                        .transition(DrawableTransitionOptions().crossFade())
                        .into(iv)
            }
        }
        mPbLoading?.visibility = View.GONE
    }

    /**
     * Wraps the stored bytes as an image/jpeg multipart part named "file", with a file name built
     * from the current milliseconds, such as "<millis>.jpg". The response goes to
     * onTotalHandleItem, and any error shows the upload-failure toast.
     */
    private fun setMyRadioImageCall(){
        mBitmapdata?.apply {

            mPbLoading?.visibility = View.VISIBLE

            val mClientRoseRx: RoseRadioAPI.ClientRx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)

            val headerMap = Utils.getRoseMemberHeaderMap(mContext)

            val reqFile = this.toRequestBody("image/jpeg".toMediaTypeOrNull())
            val body: MultipartBody.Part = MultipartBody.Part.createFormData(
                    "file",
                    "${System.currentTimeMillis()}.jpg",
                    reqFile
            )

            // Cancels any earlier request before this subscription takes its place.
            getDataObservable?.dispose()
            getDataObservable = mClientRoseRx.requestMyRadioThumbUpLoad(headerMap, body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        onTotalHandleItem(response)
                    }, { error ->
                        error.printStackTrace()
                        Utils.showToast(mContext, R.string.my_radio_channel_image_upload_fail)
                        mPbLoading?.visibility = View.GONE
                    })
        } ?: run {
            // onClick calls this method only when bytes exist, so this branch only logs.
            Log.w("MyRadioAddActivity", "setMyRadioImageCall: mBitmapdata is null!")
        }
    }

    /**
     * Only HTTP 200 moves on to the channel call. Any other code, successful or not (201, for
     * example), shows the upload-failure toast. The file id is read from the body's file field,
     * and a null body or null file sets the payload's fileId to null.
     */
    private fun onTotalHandleItem(response: Response<RadioThumbNailResponse>){
        mPbLoading?.visibility = View.GONE

        when {
            response.isSuccessful -> {
                when(response.code()){
                    200 ->{
                        val thumbNailResponse = response.body()
                        val fileResult: RadioThumbData? = thumbNailResponse?.file

                        // Reuses the existing payload so the picks and the edit id made earlier
                        // are kept.
                        val channelData = mMyChannelData ?: MyRadioChannelData()

                        channelData.fileId = fileResult?.id
                        // The same mode check as in onClick decides which save call follows the
                        // upload.
                        if(mModifyType == TYPE.ADD) {
                            setMyRadioChannelAddCall(channelData)
                        } else {
                            setMyRadioChannelEditCall(channelData)
                        }
                    }

                    else -> {
                        Utils.showToast(mContext, R.string.my_radio_channel_image_upload_fail)
                        mPbLoading?.visibility = View.GONE
                    }
                }
            }
            else -> {
                Utils.showToast(mContext, R.string.my_radio_channel_image_upload_fail)
                mPbLoading?.visibility = View.GONE
            }
        }
    }

    /**
     * Copies the current text fields into the payload, wraps it as radioChannel in a
     * MyRadioChannelResponse, and posts it to the add endpoint. Only HTTP 200 counts as success.
     * Every other code, a non-successful response or a stream error shows the add-failure toast
     * and hides the progress bar.
     */
    private fun setMyRadioChannelAddCall(channelData: MyRadioChannelData){
        mPbLoading?.visibility = View.VISIBLE

        val title = mEtTitle?.text.toString()
        channelData.title = title
        val url = mEtUrl?.text.toString()
        channelData.url = url

        val response = MyRadioChannelResponse()
        response.radioChannel = channelData

        val mClientRoseRx: RoseRadioAPI.ClientRx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val headerMap = Utils.getRoseMemberHeaderMap(mContext)
        getDataObservable?.dispose()
        getDataObservable = mClientRoseRx.requestChannelAdd(headerMap, response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    when {
                        response.isSuccessful -> {
                            when(response.code()){
                                200 ->{
                                    mPbLoading?.visibility = View.GONE
                                    // The UpdateEvent is posted before finish, so listeners can
                                    // refresh the channel list as this screen closes.
                                    BusProvider.getInstance()
                                            .post(UpdateEvent(
                                                    UpdateEvent.TYPE.ROSE_RADIO,
                                                    UpdateEvent.STATE.MY_RADIO_UPDATE))
                                    finish()
                                }
                                else -> {
                                    Utils.showToast(mContext, R.string.my_radio_channel_add_fail)
                                    mPbLoading?.visibility = View.GONE
                                }
                            }
                        }
                        else -> {
                            Utils.showToast(mContext, R.string.my_radio_channel_add_fail)
                            mPbLoading?.visibility = View.GONE
                        }
                    }
                }, {
                    Utils.showToast(mContext, R.string.my_radio_channel_add_fail)
                    mPbLoading?.visibility = View.GONE
                })

    }

    /**
     * Works the same way as setMyRadioChannelAddCall but calls the edit endpoint and shows the
     * edit-failure toast. The target channel comes from the id copied in setEditData.
     */
    private fun setMyRadioChannelEditCall(channelData: MyRadioChannelData){
        mPbLoading?.visibility = View.VISIBLE

        val title = mEtTitle?.text.toString()
        channelData.title = title
        val url = mEtUrl?.text.toString()
        channelData.url = url

        val response = MyRadioChannelResponse()
        response.radioChannel = channelData

        val mClientRoseRx: RoseRadioAPI.ClientRx = RoseRadioServiceGenerator.createService(RoseRadioAPI.ClientRx::class.java)
        val headerMap = Utils.getRoseMemberHeaderMap(mContext)
        getDataObservable?.dispose()
        getDataObservable = mClientRoseRx.requestChannelEdit(headerMap, response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    when {
                        response.isSuccessful -> {
                            when(response.code()){
                                200 ->{
                                    mPbLoading?.visibility = View.GONE
                                    BusProvider.getInstance()
                                            .post(UpdateEvent(
                                                    UpdateEvent.TYPE.ROSE_RADIO,
                                                    UpdateEvent.STATE.MY_RADIO_UPDATE))
                                    finish()
                                }
                                else -> {
                                    Utils.showToast(mContext, R.string.my_radio_channel_edit_fail)
                                    mPbLoading?.visibility = View.GONE
                                }
                            }
                        }
                        else -> {
                            Utils.showToast(mContext, R.string.my_radio_channel_edit_fail)
                            mPbLoading?.visibility = View.GONE
                        }
                    }
                }, {
                    Utils.showToast(mContext, R.string.my_radio_channel_edit_fail)
                    mPbLoading?.visibility = View.GONE
                })

    }

    private fun isRadioDb(dbUrl: String): Boolean {
        if (dbUrl.length >= 6) {
            val MmsUrl = dbUrl.substring(0, 6)
            if (MmsUrl == "mms://") {
                return true
            }
        }
        if (dbUrl.length >= 7) {
            val HttpUrl = dbUrl.substring(0, 7)
            if (HttpUrl == "http://") {
                return true
            }
        }
        if (dbUrl.length >= 8) {
            val HttpUrl = dbUrl.substring(0, 8)
            if (HttpUrl == "https://") {
                return true
            }
        }
        return false
    }

    /**
     * A null view does nothing. Otherwise the view id picks the action.
     */
    override fun onClick(v: View?) {
        v?.apply {
            when (this.id) {
                R.id.iv_back -> {
                    finish()
                }
                R.id.iv_home -> {
                    // Asks a separate service, through a broadcast, to run the home command. This
                    // screen does not finish itself.
                    val homeIntent = Intent("com.renmeren.common.ACTION_ROSE_SERVICE")
                    homeIntent.putExtra("BR_KEY", "com.renmeren.common.ACTION_HOME_COMMAND_EVENT")
                    mContext.sendBroadcast(homeIntent)
                }
                R.id.rl_image_search -> {
                    // Offers two choices, searching for an image online or resetting to the
                    // default image, matched by the position constants in the companion object.
                    CustomListDialog(mContext, CustomListDialog.DialogType.TYPE_DIALOG_IMAGE)
                            .apply {
                                setFinishListener(object : CustomListDialog.FinishListener {
                                    override fun onConfirm(position: Int) {
                                        when(position){
                                            INTERNET_IMAGE -> {
                                                // Runs only when Utils reports a network. It opens a
                                                // search activity in another package, passing the
                                                // folder type and the current title. The chosen
                                                // image comes back through mIntentReceiver.
                                                if(Utils.isNetworkState(mContext)){
                                                    val intent = Intent(Intent.ACTION_MAIN).apply {
                                                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                        putExtra("folder_type", ControlConst.PLAY_TYPE.ROSE_RADIO.toString())
                                                        putExtra(ALBUM_TITLE, mEtTitle?.text.toString())
                                                        component = ComponentName("com.renmeren.multiscreen.mybox"
                                                                , "com.renmeren.cdrip.CDRipSearchActivity")
                                                    }
                                                    mContext.startActivity(intent)
                                                }
                                            }
                                            DEFAULT_IMAGE -> {
                                                // Clears the pending bytes so confirm does not
                                                // upload anything.
                                                mBitmapdata?.let {
                                                    mBitmapdata = null
                                                }

                                                // Clearing fileId makes the saved channel carry no
                                                // image. If no payload exists yet, this line does
                                                // nothing.
                                                mMyChannelData?.fileId = null
                                                mIvThumbnail?.setImageResource(R.drawable.ic_def_45)
                                            }
                                        }
                                    }
                                })
                                show()
                            }
                }
                R.id.tv_confirm -> {
                    // Checks run in this order: both fields must be non-empty, then the URL scheme
                    // must pass isRadioDb, then the image is uploaded or the channel is saved
                    // directly.
                    val title = mEtTitle?.text.toString()
                    val url = mEtUrl?.text.toString()

                    when {
                        title.isNotEmpty() && url.isNotEmpty() -> {
                            when {
                                isRadioDb(url) -> {

                                    when {
                                        mBitmapdata != null -> {
                                            // With image bytes present, the add or edit call
                                            // happens later in onTotalHandleItem, once the upload
                                            // returns a file id.
                                            setMyRadioImageCall()
                                        }
                                        else -> {
                                            // Without new bytes the payload keeps whatever fileId
                                            // it already had.
                                            val channelData = mMyChannelData ?: MyRadioChannelData()

                                            if(mModifyType == TYPE.ADD) {
                                                setMyRadioChannelAddCall(channelData)
                                            } else{
                                                setMyRadioChannelEditCall(channelData)
                                            }

                                        }
                                    }
                                }
                                else -> {
                                    Utils.showToast(mContext, R.string.radio_invaild_url_address)
                                }
                            }
                        }
                        else -> {
                            Utils.showToast(mContext, R.string.my_radio_channel_add_empty_fail)
                            // Hides the progress bar in case an earlier request left it showing.
                            mPbLoading?.visibility = View.GONE
                        }
                    }
                }
                R.id.tv_cancel -> {
                    finish()
                }
                // Only a non-null id is accepted. The list is cleared first so the payload holds
                // just one genre, replacing any genre copied in setEditData.
                R.id.tv_genre -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_GENRS, false).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onClick(pos: Int) {

                            }

                            override fun onConfirm(dataString:String?, id: Int?) {
                                id?.apply {
                                    if(mMyChannelData == null){
                                        mMyChannelData = MyRadioChannelData()
                                    }

                                    if(mMyChannelData!!.genres == null){
                                        mMyChannelData!!.genres = ArrayList<RadioGenreData>()
                                    }
                                    mMyChannelData!!.genres?.clear()

                                    mTvGenre?.text = dataString
                                    val genrsItem = RadioGenreData().apply { this.id = id }
                                    mMyChannelData!!.genres?.add(genrsItem)
                                }
                            }
                        })
                        show()
                    }
                }
                // Follows the same rule as the genre picker: a non-null id replaces the language
                // list with a single entry and updates the shown name.
                R.id.tv_language -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_LANGUAGE, false).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onConfirm(dataString:String?, id: Int?) {
                                id?.apply {
                                    if(mMyChannelData == null){
                                        mMyChannelData = MyRadioChannelData()
                                    }

                                    if(mMyChannelData!!.languages == null){
                                        mMyChannelData!!.languages = ArrayList<RadioLanguageData>()
                                    }
                                    mMyChannelData!!.languages?.clear()

                                    mTvLanguage?.text = dataString
                                    val lang = RadioLanguageData().apply { this.id = id }
                                    mMyChannelData!!.languages?.add(lang)
                                }
                            }

                            override fun onClick(pos: Int) {

                            }
                        })
                        show()
                    }
                }
                // Follows the same rule as the genre picker: a non-null id replaces the region
                // list with a single entry and updates the shown name.
                R.id.tv_region -> {
                    MyRadioListDialog(mContext, MyRadioListDialog.DialogType.TYPE_DIALOG_REGION, false).apply {
                        setFinishListener(object : MyRadioListDialog.FinishListener {
                            override fun onConfirm(dataString:String?, id: Int?) {
                                id?.apply {
                                    if(mMyChannelData == null){
                                        mMyChannelData = MyRadioChannelData()
                                    }

                                    if(mMyChannelData!!.regions == null){
                                        mMyChannelData!!.regions = ArrayList<RadioRegionData>()
                                    }
                                    mMyChannelData!!.regions?.clear()

                                    mTvRegion?.text = dataString
                                    val region = RadioRegionData().apply { this.id = id }
                                    mMyChannelData!!.regions?.add(region)
                                }

                            }

                            override fun onClick(pos: Int) {
                            }
                        })
                        show()
                    }
                }
            }
        }
    }
}
