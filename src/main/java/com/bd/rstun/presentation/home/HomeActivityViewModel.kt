package com.bd.rstun.presentation.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.LinkedList

class HomeActivityViewModel : ViewModel() {
    val _traffic = MutableLiveData<Pair<String, String>>()
    /**
     * Each public property is the same object as its underscored one, so a value set through
     * either reaches the same observers.
     */
    val traffic: MutableLiveData<Pair<String, String>> = _traffic
    val _logs = MutableLiveData<MutableList<LinkedList<String>>>()
    val logs: MutableLiveData<MutableList<LinkedList<String>>> = _logs
    val _status = MutableLiveData<Pair<String, Int>>()
    val status: MutableLiveData<Pair<String, Int>> = _status
    val _server = MutableLiveData<Pair<String, String>>()
    val server: MutableLiveData<Pair<String, String>> = _server
    val _network = MutableLiveData<Pair<String, String>>()
    val network: MutableLiveData<Pair<String, String>> = _network
    val _state = MutableLiveData<Pair<String, Int>>()
    val state: MutableLiveData<Pair<String, Int>> = _state
    val _message = MutableLiveData<Pair<String, Int?>>()
    val message: MutableLiveData<Pair<String, Int?>> = _message
    val _resMsg = MutableLiveData<Pair<String?, String?>>()
    val resMsg: MutableLiveData<Pair<String?, String?>> = _resMsg
    val _loading = MutableLiveData<Boolean>()
    val loading: MutableLiveData<Boolean> = _loading
    /** Set when a custom config was imported; HomeFragment reloads its custom networks and creator note. */
    val customInfo = MutableLiveData<Boolean>()
    /** Posted when the server stats were measured again; HomeFragment redraws the server rows. */
    val refreshEvent = MutableLiveData<Boolean>()
    /** Set by HomeFragment when a connect finds no loaded resources. */
    val missingResourceEvent = MutableLiveData<Pair<Any, Any>>()

    init {
        // Both counters start at "0.0 KB" so the traffic display has a value before the first
        // byte-count update.
        traffic.value = Pair("0.0 KB", "0.0 KB")
    }
}
