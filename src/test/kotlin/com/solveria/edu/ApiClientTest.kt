package com.solveria.edu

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
}
