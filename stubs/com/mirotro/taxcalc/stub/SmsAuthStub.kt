package com.mirotro.taxcalc.stub

import kotlin.random.Random

/**
 * Stand-in for the SMS sign-in service, which is not part of this project. It "sends" a random
 * 6-digit code (nothing leaves the device), remembers the last one per phone, and checks against it.
 */
object SmsAuthStub {
    private val sentCodes = HashMap<String, String>()

    fun sendCode(phone: String) {
        sentCodes[phone] = "%06d".format(Random.nextInt(1_000_000))
    }

    /** The code last "sent" to [phone], or null; lets tests read what the user would receive. */
    fun lastCodeFor(phone: String): String? = sentCodes[phone]

    fun verify(phone: String, code: String): Boolean = sentCodes[phone] == code
}
