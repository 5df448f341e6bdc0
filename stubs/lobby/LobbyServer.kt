// Stand-in for the session's lobby server: it keeps and prints each report it gets.
package lobby

import com.intellij.cwm.backend.lobby.LobbyReporter
import java.util.concurrent.CopyOnWriteArrayList

class LobbyServer : LobbyReporter {
  val reports: MutableList<String> = CopyOnWriteArrayList()

  override suspend fun clientJoined(transport: String, anonymizedInstallId: String, moniker: String?, userSubject: String?) {
    report("joined $transport $anonymizedInstallId $moniker $userSubject")
  }

  override suspend fun clientLeft(transport: String, durationMillis: Long, reason: String, anonymizedInstallId: String,
                                  moniker: String?, userSubject: String?) {
    report("left $transport after ${durationMillis}ms '$reason' $anonymizedInstallId $moniker $userSubject")
  }

  private fun report(line: String) {
    reports.add(line)
    println("lobby: $line")
  }
}
