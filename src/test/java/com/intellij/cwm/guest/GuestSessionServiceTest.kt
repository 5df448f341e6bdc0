/*
 * Tests GuestSessionService against an in-memory LobbyServer and a handler on the root
 * java.util.logging logger, checking what the lobby and the statistics log receive when the guest
 * alice joins and leaves. JUnit makes a fresh instance for each test, so the project, lobby and
 * connection are new each time. setUp wires the project's services before the service is made.
 * runSession gives the service a coroutineScope, so work launched in that scope has finished
 * before the assertions run. Test mode is a static switch, which tearDown turns off again.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.lobby.LobbyReporter
import com.intellij.cwm.backend.lobby.LobbySession
import com.intellij.cwm.backend.session.ConnectionService
import com.intellij.cwm.backend.session.join.LobbyJoinLinkData
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.client.AuthenticatedConnection
import com.intellij.platform.split.connection.impl.client.Authentication
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.codeWithMe.auth.ClientPrincipal
import com.jetbrains.codeWithMe.model.RdClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import lobby.LobbyServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class GuestSessionServiceTest {
  /**
   * Copy-on-write, so records published from other threads during a test are kept.
   */
  private val records = CopyOnWriteArrayList<LogRecord>()
  /**
   * Sits on the root logger, so records from every named logger, the statistics collector's
   * included, reach it through parent handlers.
   */
  private val handler = object : Handler() {
    override fun publish(record: LogRecord) {
      records.add(record)
    }

    override fun flush() {}

    override fun close() {}
  }
  private val project = Project()
  private val lobby = LobbyServer()
  /**
   * "install-1" is the raw install id, which must not appear in the lobby report; "subject-1" is
   * the subject, which must appear.
   */
  private val connection = AuthenticatedConnection(ConnectionInfo(TransportType.RELAY, "install-1"),
                                                   Authentication(ClientPrincipal("alice", "subject-1")))
  private val session = ClientProjectSession(project, ClientId("alice"), ClientKind.GUEST)
  private val joinLinkManager = BackendJoinLinkManager.getInstance(project)

  @BeforeEach
  fun setUp() {
    // Added here and removed in tearDown, so handlers do not pile up on the root logger from test
    // to test.
    Logger.getLogger("").addHandler(handler)
    joinLinkManager.currentSessionId = "session-1"
    joinLinkManager.joinLinkData = LobbyJoinLinkData(LobbySession(lobby))
    ConnectionService.getInstance(project).connectionManager().channels().open(session.clientId, connection)
    FollowMeManager.getInstance(project).users[session.clientId] = RdUserModel(RdClientId("alice"))
    // The session is added so the guest counter sees exactly one guest, which gives guests=1 in
    // the statistics lines.
    project.sessions.add(session)
  }

  @AfterEach
  fun tearDown() {
    Logger.getLogger("").removeHandler(handler)
    // Resets the static switch so test mode does not leak into the next test.
    GuestSessionService.setTestMode(false)
  }

  /**
   * coroutineScope returns only after all of its children finish, so reports launched by the
   * service are complete when runSession returns.
   */
  private fun runSession(body: suspend CoroutineScope.(GuestSessionService) -> Unit) = runBlocking {
    coroutineScope { body(GuestSessionService(session, this)) }
  }

  private suspend fun CoroutineScope.awaitReports() = coroutineContext.job.children.toList().joinAll()

  /**
   * Matches the level exactly, so WARNING records are not counted as SEVERE.
   */
  private fun logged(level: Level) = records.filter { it.level == level }.map { it.message }

  @Test
  fun joinReportsTheGuestToTheLobbyAndStatistics() {
    runSession { it.joinSession() }

    // The join line has the form "joined RELAY <anonymized id> alice subject-1", which splits into
    // five fields; single() fails if the lobby received any other report.
    val (event, transport, anonymizedId, moniker, subject) = lobby.reports.single().split(" ")
    assertEquals(listOf("joined", "RELAY", "alice", "subject-1"), listOf(event, transport, moniker, subject))
    // The anonymized id must differ from the raw install id.
    assertNotEquals("install-1", anonymizedId)
    // Exactly one connected line, carrying the session id from setUp and a count of one guest.
    val connected = logged(Level.INFO).single { it.startsWith("guest.connected") }
    assertTrue("session=session-1" in connected && "guests=1" in connected, connected)
  }

  @Test
  fun leaveReportsTheSameGuestToTheLobbyAndStatistics() {
    runSession { service ->
      service.joinSession()
      // Waiting here makes the join report come first, so the destructuring below gets joined,
      // then left.
      awaitReports()
      connection.close()
      service.notifyFollowers()
    }

    val (joined, left) = lobby.reports
    val anonymizedId = joined.split(" ")[2]
    // The left line has the form "left RELAY after <n>ms '<reason>' <id> alice subject-1" and must
    // end with the same anonymized id as the join.
    assertTrue(left.startsWith("left RELAY after ") && left.endsWith(" $anonymizedId alice subject-1"), left)
    // Takes the text between the first pair of quotes as the reason.
    val reason = left.substringAfter("'").substringBefore("'")
    val disconnected = logged(Level.INFO).single { it.startsWith("guest.disconnected") }
    // The count is still 1 because the session stays in the project while the guest leaves.
    assertTrue("reason='$reason'" in disconnected && "guests=1" in disconnected, disconnected)
  }

  @Test
  fun testModeReportsNothing() {
    // Set before the service is made, and expected to silence both the join report and the leave
    // report.
    GuestSessionService.setTestMode(true)
    runSession { service ->
      service.joinSession()
      awaitReports()
      service.notifyFollowers()
    }

    assertEquals(emptyList(), lobby.reports)
  }

  @Test
  fun joinLinkWithoutLobbySessionIsLoggedAsAnError() {
    // A link without a lobby session is expected to log an error and send no report.
    joinLinkManager.joinLinkData = LobbyJoinLinkData(null)
    runSession { it.joinSession() }

    assertTrue(logged(Level.SEVERE).isNotEmpty())
    assertEquals(emptyList(), lobby.reports)
  }

  @Test
  fun leaveWithoutSessionIdIsLoggedAsAnErrorAndNotReported() {
    // With no session id, the join logs no error, but the leave logs exactly one error and sends
    // no left report.
    joinLinkManager.currentSessionId = null
    runSession { service ->
      service.joinSession()
      awaitReports()
      assertEquals(emptyList(), logged(Level.SEVERE))
      service.notifyFollowers()
    }

    assertEquals(1, logged(Level.SEVERE).size)
    assertTrue(lobby.reports.none { it.startsWith("left") }, lobby.reports.toString())
  }

  /**
   * Delegates every call except clientJoined to the real LobbyServer. The first `failures` join
   * calls throw, and later ones pass through.
   */
  private class FailingLobby(private var failures: Int, private val lobby: LobbyServer) : LobbyReporter by lobby {
    var attempts = 0

    override suspend fun clientJoined(transport: String, anonymizedInstallId: String, moniker: String?, userSubject: String?) {
      attempts++
      if (failures-- > 0) throw IOException("lobby unreachable")
      lobby.clientJoined(transport, anonymizedInstallId, moniker, userSubject)
    }
  }

  @Test
  fun joinIsRetriedUntilTheLobbyAnswers() {
    val failingLobby = FailingLobby(2, lobby)
    joinLinkManager.joinLinkData = LobbyJoinLinkData(LobbySession(failingLobby))
    runSession { it.joinSession() }

    // Two failures and one success give three attempts and a single join report.
    assertEquals(3, failingLobby.attempts)
    assertTrue(lobby.reports.single().startsWith("joined"))
  }

  @Test
  fun lobbyThatNeverAnswersLeavesAWarning() {
    // With Int.MAX_VALUE every call here fails. The service is expected to stop after three
    // attempts and log the last IOException as a WARNING with that exception attached.
    val failingLobby = FailingLobby(Int.MAX_VALUE, lobby)
    joinLinkManager.joinLinkData = LobbyJoinLinkData(LobbySession(failingLobby))
    runSession { it.joinSession() }

    assertEquals(3, failingLobby.attempts)
    assertEquals(emptyList(), lobby.reports)
    assertTrue(records.any { it.level == Level.WARNING && it.thrown is IOException })
  }
}
