package com.brilevan.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/**
 * Login, session, logout, card codes and quota against the licence stand-in, which refuses
 * everything (stubs/servers).
 */
class AccountTest : AppTest() {

    private fun waitForToast(text: String) = compose.waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** What MainActivity would toast: the main screen is shown here without MainActivity's content. */
    private fun waitForMessage(activity: MainActivity, text: String) = compose.waitFor { activity.accountViewModel.message.value == text }

    @Test
    fun loginNeedsALongEnoughNameAndPasswordAndShowsTheRefusal() {
        launchMain()
        val login = compose.onNode(button("登录"))
        compose.onNodeWithText("用户名").performTextInput("abc")
        compose.onNodeWithText("密码，至少8位").performTextInput("12345678")
        login.assertIsNotEnabled()
        compose.onNodeWithText("用户名").performTextInput("d")
        login.assertIsEnabled()
        compose.onNodeWithText("密码，至少8位").performTextClearance()
        compose.onNodeWithText("密码，至少8位").performTextInput("1234567")
        login.assertIsNotEnabled()
        compose.onNodeWithText("密码，至少8位").performTextInput("8")
        login.performClick()
        waitForToast(REFUSED)
        compose.onNodeWithText("用户名").assertExists()
    }

    @Test
    fun aStoredTokenTheServerRefusesIsDropped() {
        storeToken()
        launchMain()
        compose.waitForText("用户名")
        assertFalse(hasSession)
    }

    @Test
    fun logOutClearsTheSession() {
        launchMain().apply { storeToken(); showMainScreen() }
        compose.onNodeWithText("退出登录").tap()
        assertFalse(hasSession)
    }

    @Test
    fun aBlankCodeSendsNothingAndARefusedCodeIsShown() {
        val activity = launchMain().apply { storeToken(); showMainScreen() }
        compose.onNode(button("激活")).tap()
        compose.waitForIdle()
        // A request would have been refused with 401, which drops the stored token.
        assertTrue(hasSession)
        assertNull(activity.accountViewModel.message.value)
        compose.onNodeWithText("卡密").performTextInput("HJ-2026-0001")
        compose.onNode(button("激活")).tap()
        waitForMessage(activity, REFUSED)
        assertFalse(hasSession)
    }

    @Test
    fun aRefusedReservationAsksForACardAndExportsNothing() {
        val activity = launchMain().apply { storeToken(); showMainScreen() }
        var exported = false
        activity.accountViewModel.reserve(1) { exported = true }
        waitForMessage(activity, "剩余导出次数不足，请激活卡密")
        compose.onNodeWithText("请激活卡密：19.9元/张，可增加50次。").assertExists()
        assertFalse(exported)
        compose.onNodeWithText("取消").performClick()
        assertFalse(activity.accountViewModel.activationRequired.value)
        compose.onNodeWithText("导出次数不足").assertDoesNotExist()
    }
}
