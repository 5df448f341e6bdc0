// The example that does the host IDE's part: it opens a session, lets each guest join, then leave.
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.lobby.LobbySession
import com.intellij.cwm.backend.session.ConnectionService
import com.intellij.cwm.backend.session.join.LobbyJoinLinkData
import com.intellij.cwm.guest.GuestSessionService
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.client.AuthenticatedConnection
import com.intellij.platform.split.connection.impl.client.Authentication
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.codeWithMe.auth.ClientPrincipal
import com.jetbrains.codeWithMe.model.RdClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import lobby.LobbyServer
import java.util.UUID

/**
 * Each argument names one guest, and every guest shares one Project, so that project's join link,
 * channels, follow-me users and sessions hold all guests at once; e.g. "alice bob" gives two
 * guests, each with its own ClientId.
 */
fun main(args: Array<String>) {
  if (args.isEmpty()) {
    println("usage: mvn -B -q compile exec:java -Dexec.args=\"<guest name> ...\"")
    return
  }
  val project = Project()
  val joinLinkManager = BackendJoinLinkManager.getInstance(project)
  // The session id and the link data are set before any GuestSessionService is made, with a single
  // LobbyServer behind the link, so every guest's lobby reports land on that one server.
  joinLinkManager.currentSessionId = UUID.randomUUID().toString()
  joinLinkManager.joinLinkData = LobbyJoinLinkData(LobbySession(LobbyServer()))
  runBlocking {
    // Every guest's channel, user model and session are in place before any join, and the
    // runBlocking scope is what each GuestSessionService receives.
    val guests = args.map { name -> openGuestSession(project, name, this) }
    guests.forEach { (_, _, service) -> service.joinSession() }
    // Waits for the jobs started so far in this scope, so the work launched by the joins has
    // finished before any guest leaves.
    awaitReports()
    // For each guest, the connection is closed before notifyFollowers, the same order the leave
    // test uses. The session is removed only afterwards, so the project still counts the guest
    // while it leaves.
    for ((session, connection, service) in guests) {
      connection.close()
      service.notifyFollowers()
      project.sessions.remove(session)
    }
    awaitReports()
  }
}

/**
 * Registers one guest the way GuestSessionServiceTest sets one up: a relay connection with an
 * install id and a principal subject built from the name, a follow-me user and a GUEST session;
 * e.g. "bob" gives "install-bob" and "subject-bob".
 */
private fun openGuestSession(project: Project, name: String, scope: CoroutineScope): Triple<ClientProjectSession, ClientConnection, GuestSessionService> {
  val clientId = ClientId(name)
  val connectionInfo = ConnectionInfo(TransportType.RELAY, "install-$name")
  val connection = AuthenticatedConnection(connectionInfo, Authentication(ClientPrincipal(name, "subject-$name")))
  // Two guests with the same name get equal ClientIds, so the later one's channel and user model
  // replace the earlier one's, while both sessions are still added.
  ConnectionService.getInstance(project).connectionManager().channels().open(clientId, connection)
  FollowMeManager.getInstance(project).users[clientId] = RdUserModel(RdClientId(name))
  val session = ClientProjectSession(project, clientId, ClientKind.GUEST)
  project.sessions.add(session)
  return Triple(session, connection, GuestSessionService(session, scope))
}

/**
 * toList snapshots the current children, so jobs started while waiting are not joined.
 */
private suspend fun CoroutineScope.awaitReports() = coroutineContext.job.children.toList().joinAll()
