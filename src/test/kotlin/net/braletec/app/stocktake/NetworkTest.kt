package net.braletec.app.stocktake

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import net.braletec.app.stocktake.data.database.entities.LengthTally
import net.braletec.app.stocktake.data.database.entities.Stocktake
import net.braletec.app.stocktake.data.database.entities.TallyType
import net.braletec.app.stocktake.data.stocktools.StockToolsApiClient
import net.braletec.app.stocktake.data.stocktools.StockToolsApiException
import net.braletec.app.stocktake.data.stocktools.StockToolsConfig
import net.braletec.app.stocktake.data.stocktools.StockToolsPayloadMapper
import net.braletec.app.stocktake.ui.screens.settings.SettingsViewModel
import net.braletec.app.stocktake.util.SmbClientManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StockToolsServer

/**
 * The SMB export against the samba share that stubs/samba/start.sh runs on 127.0.0.1 (folder
 * /tmp/stocktake-share), and the Stock Tools upload against the stand-in server in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun smbSettingsWriteOverwriteFolderListAndWrongPassword() = runBlocking {
        // Saved through the settings model into encrypted storage, read back as the exports do.
        val settings = SettingsViewModel(ApplicationProvider.getApplicationContext())
        settings.onSmbConfigChange("127.0.0.1", "stocktake", "stocktake", "stocktake-pw", "")
        // Runs the work that onSmbConfigChange posted to the main looper. Until it has run,
        // getSmbConfig can still return null, and the !! throws.
        shadowOf(Looper.getMainLooper()).idle()
        val config = settings.getSmbConfig()!!
        val smb = SmbClientManager()
        // nanoTime keeps each run's folder apart on a share that keeps its files between runs.
        val folder = "NetworkTest ${System.nanoTime()}"
        smb.createDirectoryIfNotExists(config, folder).getOrThrow()
        val inFolder = config.copy(basePath = folder)
        // The name holds ':' and '?'. The listing below expects Yard 1.xls, so those characters
        // are dropped, and the second write replaces the first.
        smb.writeFile(inFolder, "Yard: 1?.xls", "first".toByteArray()).getOrThrow()
        smb.writeFile(inFolder, "Yard: 1?.xls", "second".toByteArray()).getOrThrow()
        // Yard 1.xls exists already, so the unique variant inserts _2 before the extension.
        assertEquals("Yard 1_2.xls", smb.writeFileWithUniqueFilename(inFolder, "Yard 1.xls", "third".toByteArray()).getOrThrow())
        val connection = smb.openConnection(config).getOrThrow()
        // Filtering out names that start with a dot drops the directory's . and .. entries.
        val names = connection.diskShare.list(folder).map { it.fileName }.filter { !it.startsWith(".") }
        connection.close()
        assertEquals(listOf("Yard 1.xls", "Yard 1_2.xls"), names.sorted())
        // Reads from the local folder behind the share: the overwrite left second, not first.
        assertEquals("second", File("/tmp/stocktake-share/$folder/Yard 1.xls").readText())

        val refused = smb.testConnection(config.copy(password = "wrong")).exceptionOrNull()!!
        // The message must carry the SMB status name; when it does not, the message itself is
        // shown as the assertion text.
        assertTrue(refused.message, refused.message!!.contains("LOGON_FAILURE"))
    }

    @Test
    fun stockToolsHealthSessionsTallyUploadsQuickAndWrongKey() = runBlocking {
        val server = StockToolsServer("key-1").start()
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide. finally restores it and stops the server even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"))
        try {
            val sessionId = server.addSession("Yard count", "Yard")
            val config = StockToolsConfig(server.baseUrl + "/", "key-1")
            val api = StockToolsApiClient()
            // The health check passes with a blank key.
            api.checkHealth(config.copy(apiKey = "")).getOrThrow()
            assertEquals(listOf("Yard count"), api.listOpenSessions(config).getOrThrow().map { it.name })

            val stocktake = Stocktake(id = 7, name = "Bay 3", startDateTime = LocalDateTime.of(2024, 5, 1, 9, 0),
                isQuickStocktake = false, tallyType = TallyType.LENGTH, serverSessionId = sessionId)
            // The test expects 2.44 and 2.4 on one line. Four pieces at 2.4 m make 9.6 and two at
            // 3.0 m make 6.0, giving 15.6 over two lines rather than the 15.72 of the raw lengths.
            val lengths = listOf(LengthTally(1, 2.44, 3), LengthTally(1, 2.4, 1), LengthTally(1, 3.0, 2))
            val payload = StockToolsPayloadMapper.mapLength(stocktake, lengths)
            val first = api.uploadTally(config, sessionId, payload).getOrThrow()
            // Resending the same payload flagged as an update must change the tally created first
            // and keep its id.
            val again = api.uploadTally(config, sessionId, payload.copy(isUpdate = true)).getOrThrow()
            assertTrue(first.created && !first.updated && again.updated && !again.created)
            assertEquals(first.tallyId, again.tallyId)
            val stored = server.sessions.single { it.id == sessionId }.tallies.values.single()
            assertEquals(15.6, stored.getDouble("total_lm"), 1e-9)
            assertEquals("2024-04-30T21:00:00Z", stored.getString("started_at")) // 09:00 in Auckland (UTC+12)
            assertEquals(2, stored.getJSONArray("lines").length())
            // The update added no tally, so the session still counts one.
            assertEquals(1, api.listOpenSessions(config).getOrThrow().single { it.sessionId == sessionId }.tallyCount)

            val quick = api.uploadQuick(config, payload, "Shed", "quick-7", "Quick Bay 3").getOrThrow()
            // A quick upload opens a session of its own instead of joining the existing one.
            assertTrue(quick.created && quick.sessionId != sessionId)

            val wrongKey = api.listOpenSessions(config.copy(apiKey = "wrong")).exceptionOrNull() as StockToolsApiException
            assertEquals(401, wrongKey.statusCode)
            val missing = api.uploadTally(config, 99, payload).exceptionOrNull() as StockToolsApiException
            // Server refusals arrive as StockToolsApiException carrying the HTTP status and, for
            // 404, the server's message.
            assertEquals(404 to "Stocktake 99 not found", missing.statusCode to missing.message)
        } finally {
            TimeZone.setDefault(zone)
            server.stop()
        }
    }
}
