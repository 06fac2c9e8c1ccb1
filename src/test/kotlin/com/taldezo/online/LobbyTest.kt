package com.taldezo.online

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

class LobbyTest : AppTest() {

    @Test fun launcherOpensLobbyWithSavedName() {
        // The saved name has a trailing newline, which must not appear in the field.
        File(app.filesDir, "player_name.txt").writeText("Ana\n")
        assertEquals(MainActivity::class.java.name, launcherIntent().component!!.className)
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.lobbyRoot).visibility)
        assertEquals("Ana", a.text(R.id.nameInput))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.controlsRoot).visibility)
    }

    @Test fun joinAsksForNameThenCode() {
        val a = launch()
        a.findViewById<View>(R.id.joinButton).performClick()
        assertEquals("Please enter your name.", a.text(R.id.lobbyStatus))
        a.findViewById<EditText>(R.id.nameInput).setText("Ana")
        // Here the code is sent through the keyboard's Go action rather than the button. "a-1" is
        // still refused as a room code, and Join stays usable.
        a.findViewById<EditText>(R.id.codeInput).apply { setText("a-1"); onEditorAction(EditorInfo.IME_ACTION_GO) }
        assertEquals("Enter the room code the host shared.", a.text(R.id.lobbyStatus))
        assertTrue(a.findViewById<View>(R.id.joinButton).isEnabled)
    }

    @Test fun deepLinkFillsCodeAndJoinsOnceNamed() {
        // The 60-second host wait keeps the match from starting, so the status stays on waiting.
        relay("AB12CD", hostWaitMs = 60_000)
        // The link's code is lower-case with a dash, "ab-12cd", and the field must show it as
        // "AB12CD".
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("nemul://join/ab-12cd"))
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val a = launch(link)
        idle(1000)
        assertEquals("AB12CD", a.text(R.id.codeInput))
        assertEquals("Room AB12CD — enter your name and tap Join.", a.text(R.id.lobbyStatus))
        a.findViewById<EditText>(R.id.nameInput).setText("Ana")
        // Delivering the same link again, now that a name is set, is what starts the join.
        main.newIntent(link)
        until("the join") { a.text(R.id.lobbyStatus) == "Waiting for the host to start…" }
    }

    @Test fun playerNameExtraIsTrimmedCutAndSaved() {
        // The extra is trimmed to "Alexandrina" and then cut to its first 10 characters,
        // "Alexandrin".
        val a = launch(launcherIntent().putExtra("player_name", "  Alexandrina  "))
        assertEquals("Alexandrin", a.text(R.id.nameInput))
        // A name holding a control character and a blank name are both ignored, so the field and
        // the saved file keep the earlier name.
        main.newIntent(Intent().putExtra("player_name", "Bob\u0007"))
        main.newIntent(Intent().putExtra("player_name", "   "))
        assertEquals("Alexandrin", a.text(R.id.nameInput))
        assertEquals("Alexandrin", File(app.filesDir, "player_name.txt").readText())
    }

    @Test fun autoprobeShowsRelayFps() {
        val probe = launcherIntent().putExtra("autoprobe", true)
        val a = launch(probe)
        idle(800)
        assertEquals("no relay.txt", a.text(R.id.lobbyStatus))
        // The line in relay.txt has three fields: host, port and 120.
        File(app.getExternalFilesDir(null), "relay.txt").writeText("127.0.0.1 ${relay().port} 120")
        val b = launch(probe)
        // The probe's rate must have a non-zero whole part and one decimal, as in "PROBE: 58.3
        // fps".
        until("the probe") { Regex("PROBE: [1-9][0-9]*\\.[0-9] fps").matches(b.text(R.id.lobbyStatus)) }
    }

    @Test fun boardsUnpackRewriteEmptyAndFailWithoutAsset() {
        val dir = File(app.cacheDir, "boards")
        assertTrue(Boards.ensure(app, dir))
        // Nine non-empty board files are expected from a first unpack.
        assertEquals(9, dir.listFiles()!!.count { it.length() > 0 })
        // An emptied board must be rewritten on the next call.
        File(dir, "board_live3_p2.bin").writeText("")
        assertTrue(Boards.ensure(app, dir))
        assertTrue(File(dir, "board_live3_p2.bin").length() > 0)
        // The system's assets hold no boards, so ensure must report failure.
        val noBoards = object : ContextWrapper(app) { override fun getAssets() = Resources.getSystem().assets }
        assertFalse(Boards.ensure(noBoards, File(app.cacheDir, "empty")))
        val cutApk = File(app.cacheDir, "cut.apk")
        // Random bytes with a fixed seed hardly compress. Writing only the first 50,000 bytes of
        // the gzip stream leaves an entry that cannot finish decompressing.
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(Random(1).nextBytes(100_000)) } }
        ZipOutputStream(cutApk.outputStream()).use { it.putNextEntry(ZipEntry("assets/boards/board_live2_p1.bin.gz")); it.write(gz.toByteArray(), 0, 50_000) }
        val cutBoards = object : ContextWrapper(app) { override fun getAssets() = AssetManager().apply { addAssetPath(cutApk.path) } }
        val cutDir = File(app.cacheDir, "cut")
        assertFalse(Boards.ensure(cutBoards, cutDir))
        // After the cut archive fails, a run with the real assets in the same directory must leave
        // a file equal to the asset, not a truncated one.
        assertTrue(Boards.ensure(app, cutDir))
        assertArrayEquals(app.assets.open("boards/board_live2_p1.bin").readBytes(), File(cutDir, "board_live2_p1.bin").readBytes())
    }
}
