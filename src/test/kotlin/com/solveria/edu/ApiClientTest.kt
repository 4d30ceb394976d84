package com.solveria.edu

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ApiClientTest : AppTestBase() {

    @Test
    fun meDevicesAndRevokeThroughTheServer() {
        signIn()
        val me = ApiClient.me(session.school, session.token)
        assertEquals("Asha Rao", me.getJSONObject("user").getString("name"))
        val devices = ApiClient.devices(session.school, session.token)
        assertEquals("Test phone", devices.getJSONObject(0).getString("label"))
        assertFalse(ApiClient.revokeDevice(session.school, session.token, 99))
        assertTrue(ApiClient.revokeDevice(session.school, session.token, devices.getJSONObject(0).getInt("id")))
        try {
            ApiClient.me(session.school, session.token)
            fail("revoked token still works")
        } catch (e: ApiClient.ApiException) {
            assertEquals("unauthorized", e.code)
        }
    }

    @Test
    fun nothingListeningGivesTheNetworkError() {
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        ApiClient.baseUrl = "http://127.0.0.1:$port/api/v1"
        try {
            ApiClient.classes("demo", "t")
            fail("no error")
        } catch (e: ApiClient.ApiException) {
            assertEquals("network", e.code)
            assertEquals("Could not reach the server. Check your connection and try again.", e.message)
        }
    }
}
