package com.solveria.edu

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : AppTestBase() {

    @Test
    fun meDevicesAndRevokeThroughTheServer() {
        signIn()
        assertEquals("Asha Rao", ApiClient.me(session.school, session.token).getJSONObject("user").getString("name"))
        val devices = ApiClient.devices(session.school, session.token)
        assertEquals("Test phone", devices.getJSONObject(0).getString("label"))
        assertFalse(ApiClient.revokeDevice(session.school, session.token, 99))
        assertTrue(ApiClient.revokeDevice(session.school, session.token, devices.getJSONObject(0).getInt("id")))
        assertEquals("unauthorized", assertThrows(ApiClient.ApiException::class.java) { ApiClient.me(session.school, session.token) }.code)
    }

    @Test
    fun nothingListeningGivesTheNetworkError() {
        ApiClient.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/v1"
        val e = assertThrows(ApiClient.ApiException::class.java) { ApiClient.classes("demo", "t") }
        assertEquals("network", e.code)
        assertEquals("Could not reach the server. Check your connection and try again.", e.message)
    }
}
