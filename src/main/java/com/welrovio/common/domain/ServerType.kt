package com.welrovio.common.domain

/** Ordinals are what Network.proto lists, so the order is fixed. */
enum class ServerType { OpenVPN, SSH, Hysteria, V2Ray, Unknown }
