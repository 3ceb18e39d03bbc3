package com.renmeren.roseradio.data

/**
 * Base of the web API's request and response bodies.
 */
open class RoseResponseState
