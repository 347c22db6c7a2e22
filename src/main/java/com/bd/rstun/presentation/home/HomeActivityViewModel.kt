package com.bd.rstun.presentation.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.LinkedList
import unnamed.IndexPair
import unnamed.NamedValue

class HomeActivityViewModel : ViewModel() {
    val _traffic = MutableLiveData<NamedValue<String, String>>()
    /**
     * Each public property is the same object as its underscored one, so a value set through
     * either reaches the same observers.
     */
    val traffic: MutableLiveData<NamedValue<String, String>> = _traffic
    val _logs = MutableLiveData<MutableList<LinkedList<String>>>()
    val logs: MutableLiveData<MutableList<LinkedList<String>>> = _logs
    val _status = MutableLiveData<NamedValue<String, Int>>()
    val status: MutableLiveData<NamedValue<String, Int>> = _status
    val _server = MutableLiveData<NamedValue<String, String>>()
    val server: MutableLiveData<NamedValue<String, String>> = _server
    val _network = MutableLiveData<NamedValue<String, String>>()
    val network: MutableLiveData<NamedValue<String, String>> = _network
    val _state = MutableLiveData<NamedValue<String, Int>>()
    val state: MutableLiveData<NamedValue<String, Int>> = _state
    val _message = MutableLiveData<NamedValue<String, Int?>>()
    val message: MutableLiveData<NamedValue<String, Int?>> = _message
    val _resMsg = MutableLiveData<NamedValue<String?, String?>>()
    val resMsg: MutableLiveData<NamedValue<String?, String?>> = _resMsg
    val _loading = MutableLiveData<Boolean>()
    val loading: MutableLiveData<Boolean> = _loading
    /** Set when a custom config was imported; HomeFragment reloads its custom networks and creator note. */
    val customInfo = MutableLiveData<Boolean>()
    /** Posted when the server stats were measured again; HomeFragment redraws the server rows. */
    val refreshEvent = MutableLiveData<Boolean>()
    /** Set by HomeFragment when a connect finds no loaded resources. */
    val missingResourceEvent = MutableLiveData<IndexPair>()

    init {
        // Both counters start at "0.0 KB" so the traffic display has a value before the first
        // byte-count update.
        traffic.value = NamedValue("0.0 KB", "0.0 KB")
    }
}
