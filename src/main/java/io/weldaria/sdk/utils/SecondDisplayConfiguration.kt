package io.weldaria.sdk.utils

/** Passed through to the SDK's base; the install part reads nothing of it. */
class SecondDisplayConfiguration
