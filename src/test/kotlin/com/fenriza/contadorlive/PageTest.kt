package com.fenriza.contadorlive

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.openqa.selenium.By
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions

/** assets/widget.html in Debian's headless chromium, against the stand-in, with a stand-in window.Android. */
class PageTest {
    private val driver by lazy {
        ChromeDriver(
            ChromeDriverService.Builder().usingDriverExecutable(File("/usr/bin/chromedriver")).build(),
            ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
                "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--ignore-certificate-errors", "--host-resolver-rules=MAP widget-server.example 127.0.0.1"
            )
        )
    }

    @After fun down() {
        driver.quit()
        Stub.stop()
    }

    private fun text(id: String) = driver.findElement(By.id(id)).text

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    @Test fun pageDrawsTheRoomAndItsGiftNoticeAndCallsTheBridge() {
        Stub.start()
        Stub.call("PUT", "/config", """{"style": {"title": "Maratón", "size": 40}, "gifts": {"rosa": 10}}""")
        driver.executeCdpCommand(
            "Page.addScriptToEvaluateOnNewDocument", mapOf(
                "source" to "window.calls = []; window.Android = { setStyleSize: s => calls.push('setStyleSize ' + s), " +
                    "setSize: (w, h) => calls.push('setSize ' + (w > 0 && h > 0)), onEvent: (t, s) => calls.push(t + ' ' + s) };"
            )
        )
        driver.get(File("src/main/assets/widget.html").toURI().toString() + "?server=https%3A%2F%2Fwidget-server.example%2F&room=ana&pin=1234")
        await { text("title") == "Maratón" }
        assertTrue(text("num"), Regex("1:00:00|59:\\d\\d").matches(text("num")))
        Stub.call("POST", "/live", """{"type": "gift", "user": "leo", "gift": "rosa", "count": 2}""")
        await { text("notice").isNotEmpty() }
        assertEquals("@leo · Rosa · x2 · +20 s · 2 monedas", text("notice"))
        val calls = driver.executeScript("return calls") as List<*>
        assertTrue(calls.toString(), calls.containsAll(listOf("setStyleSize 40", "setSize true", "gift 20")))
    }
}
