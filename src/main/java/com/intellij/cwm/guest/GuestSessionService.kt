/*
 * Tracks one guest's connection to a shared project session and reports when that guest joins and
 * when it leaves. joinSession must run first: it captures the transport connection, the connection
 * info (only outside test mode), the current session id and a lobby reporter, then starts an IO
 * coroutine that stamps the start time and sends the join report and statistics event.
 * notifyFollowers later reads the captured connection and start time to work out the stay length
 * and leave reason, then sends the leave statistics event and report from a background child
 * coroutine. The companion's mode flag is shared by every instance and gates the lobby reports;
 * the companion also decodes the stored message strings on first use.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.lobby.ClientMonikers
import com.intellij.cwm.backend.lobby.LobbyReporter
import com.intellij.cwm.backend.session.ConnectionService
import com.intellij.cwm.license.LobbySessionManager
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.ClosedConnectionState
import com.intellij.platform.split.connection.impl.client.AuthenticatedConnection
import com.intellij.platform.split.connection.impl.transport.info.ConnectionInfo
import com.jetbrains.codeWithMe.auth.ClientPrincipal
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.GuestConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The fields are plain vars written by joinSession and read by the later coroutines and by
 * notifyFollowers, so their values depend on joinSession having run first.
 */
class GuestSessionService(private val clientSession: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  /**
   * Null until joinSession runs; notifyFollowers unwraps it with !!, so calling notifyFollowers
   * before joinSession throws a NullPointerException.
   */
  private var connection: ClientConnection? = null
  /**
   * Stays null in test mode. logGuestConnected unwraps it with !! and reportClientDisconnected
   * logs an error when it is null.
   */
  private var sessionInfo: ConnectionInfo? = null
  private var sessionId: String? = null
  private var lobbyReporter: LobbyReporter? = null
  /**
   * Set at construction, then overwritten when the join coroutine starts, so the stay length is
   * measured from that moment.
   */
  private var startTimeMillis: Long = System.currentTimeMillis()

  fun getSessionInfo(): ConnectionInfo? = sessionInfo
  /**
   * reportClientDisconnected reads this field when it runs, so a value set here before then is the
   * one reported on leave.
   */
  fun setSessionInfo(info: ConnectionInfo?) {
    this.sessionInfo = info
  }

  fun joinSession() {
    val connectionManager = ConnectionService.getInstance(clientSession.project).connectionManager()
    val channel = connectionManager.channels().channelFor(clientSession.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(clientSession.project)

    // The mode is read once so every branch in this call uses the same value.
    val productionMode = isProductionMode()

    // notifyFollowers reports nothing when this id is null.
    sessionId = joinLinkManager.currentSessionId

    connection = channel.transport().connection()
    if (productionMode) {
      sessionInfo = connection?.connectionInfo()
    }
    else {
      sessionInfo = null
    }

    val lobbyData = joinLinkManager.joinLinkData
    // takeIf drops the reporter in test mode, so sendClientJoined and sendClientLeft find no
    // reporter there.
    lobbyReporter = lobbyData?.lobbySession()?.reporter()?.takeIf { productionMode }
    // A missing reporter counts as an error only in a real run; running from sources or in
    // integration tests is exempt, the same exemption the send methods apply.
    if (productionMode && lobbyReporter == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      LOG.error(decode(-1095815529, 1095823795, 123101256827452L.toInt()))
    }

    // This work runs after joinSession returns; the lobby join report is sent before the
    // statistics event.
    scope.launch(Dispatchers.IO) {
      startTimeMillis = System.currentTimeMillis()
      reportClientConnected(connectionManager)
      logGuestConnected()
    }

    // When a current lobby session manager exists, the method returns without writing the mode
    // flag.
    if (LobbySessionManager.current() != null) return
    setTestMode(!productionMode)
  }

  fun notifyFollowers() {
    val productionMode = isProductionMode()
    val connectionManager = ConnectionService.getInstance(clientSession.project).connectionManager()
    val connection = connection!!
    // The reason depends on the connection state: ClosedConnectionState selects one stored message
    // and any other state selects another. Both calls use the same salt and differ only in the
    // slot and key parts.
    val disconnectReason = if (connection.state().value is ClosedConnectionState) {
      decode(417865178, 417885774, 15329156166000L.toInt())
    }
    else {
      decode(417865181, 417879043, 15329156166000L.toInt())
    }
    // For example, a start stamp of 1000 and a current time of 61000 give 60000 ms.
    val connectionTime = System.currentTimeMillis() - startTimeMillis
    // In test mode the method returns here, after the reason and duration are computed but before
    // anything is reported.
    if (!productionMode) {
      return
    }
    // The guest count and user are captured now on the calling thread, not inside the background
    // coroutine.
    val guestsCounter = clientSession.project.service<GuestsCounter>()
    val currentGuests = guestsCounter.currentGuests()
    val user = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)

    if (sessionId == null) {
      LOG.error(decode(417865180, 417866586, 15329156166000L.toInt()))
      return
    }

    // The statistics event is logged first, then the lobby report is sent with the same duration
    // and reason.
    scope.launchChildBackground {
      logGuestDisconnected(connectionTime, currentGuests, user, disconnectReason)
      reportClientDisconnected(connectionManager, connectionTime, disconnectReason)
    }
  }

  private suspend fun reportClientDisconnected(connectionManager: GuestConnectionManager,
                                               clientConnectionDurationInMillis: Long,
                                               disconnectReason: String) {
    val productionMode = isProductionMode()
    try {
      // Unlike reportClientConnected, this uses the stored info rather than asking the channel
      // again, because the connection may already be closed.
      val sessionInfo = sessionInfo
      if (!productionMode) {
        return
      }
      if (sessionInfo == null) {
        LOG.error(decode(-1729901576, 1729918157, 60703337850711L.toInt()))
        return
      }
      // The principal exists only when the connection is an AuthenticatedConnection whose
      // principal is a ClientPrincipal; otherwise the moniker and subject are null and the report
      // is still sent with nulls.
      val principal = (connection as? AuthenticatedConnection)?.authentication()?.principal() as? ClientPrincipal
      val disconnectedClientMoniker = principal?.let { ClientMonikers.monikerOf(it) }
      val disconnectedUserSubject = principal?.subject()
      // The install info looked up from the connection info supplies the anonymized install id.
      val installInfo = connectionManager.installInfo(sessionInfo)
      val transportType = sessionInfo.transportType()
      val clientAnonymizedInstallId = installInfo.anonymizedInstallId()

      sendClientLeft(transportType, clientAnonymizedInstallId, clientConnectionDurationInMillis,
                     disconnectedClientMoniker, disconnectReason, disconnectedUserSubject)
    }
    catch (throwable: Throwable) {
      LOG.warn(decode(-1729901575, -1729900065, 60703337850711L.toInt()) + throwable.message, throwable)
    }
  }

  private suspend fun reportClientConnected(connectionManager: GuestConnectionManager) {
    val productionMode = isProductionMode()
    try {
      // The connection is looked up again from the channel when the coroutine runs, instead of
      // using the field set in joinSession.
      val channel = connectionManager.channels().channelFor(clientSession.clientId)
      val connection = channel.transport().connection()
      val connectionInfo = connection.connectionInfo()
      if (!productionMode) {
        return
      }
      // In production a missing connection info is logged as an error, and no join report is sent.
      if (connectionInfo == null) {
        LOG.error(decode(1535103030, 1535093478, 101573216681110L.toInt()))
        return
      }
      val principal = (connection as? AuthenticatedConnection)?.authentication()?.principal() as? ClientPrincipal
      val connectedClientMoniker = principal?.let { ClientMonikers.monikerOf(it) }
      val connectedUserSubject = principal?.subject()
      val installInfo = connectionManager.installInfo(connectionInfo)
      val transportType = connectionInfo.transportType()
      val clientAnonymizedInstallId = installInfo.anonymizedInstallId()

      sendClientJoined(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
    catch (throwable: Throwable) {
      LOG.warn(decode(1535103029, 1535107257, 101573216681110L.toInt()) + throwable.message, throwable)
    }
  }

  private suspend fun sendClientJoined(transportType: TransportType, clientAnonymizedInstallId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // isTestMode here is the same condition as !isProductionMode in sendClientLeft.
    if (isTestMode()) {
      return
    }
    val reporter = lobbyReporter
    if (reporter == null) {
      // Same exemption as in joinSession: from sources or in integration tests, a missing reporter
      // is silently skipped.
      if (PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest()) {
        return
      }
      LOG.error(decode(1734182834, -1734205509, 97497491827477L.toInt()))
      return
    }

    withExponentialRetry(2.0, 3) {
      reporter.clientJoined(transportName(transportType), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun sendClientLeft(transportType: TransportType, clientAnonymizedInstallId: String, clientConnectionDurationInMillis: Long,
                                     disconnectedClientMoniker: String?, disconnectReason: String, disconnectedUserSubject: String?) {
    if (!isProductionMode()) {
      return
    }
    val reporter = lobbyReporter
    if (reporter == null) {
      if (PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest()) {
        return
      }
      LOG.error(decode(-1429440956, 1429453080, 51581127760610L.toInt()))
      return
    }

    withExponentialRetry(2.0, 3) {
      reporter.clientLeft(transportName(transportType), clientConnectionDurationInMillis, disconnectReason,
                          clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
    }
  }

  private fun logGuestConnected() {
    try {
      // The count is of all guest sessions in the project at the moment this runs.
      val guestsCount = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
      val guestPermissionModel = CwmSharedPermissionManager.getInstance(clientSession.project).getClientPermissionModel(clientSession)
      // The !! unwraps here throw when the session id or info is null; the catch below turns that
      // into a warning and no event is logged.
      val sessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
      val clientId = clientSession.clientId
      val statisticsData = guestPermissionModel.toStatisticsData()
      val sessionInfo = sessionInfo!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(sessionId, clientId, guestsCount, statisticsData, sessionInfo.transportType(), AppMode.isRemoteDevHost())
    }
    catch (throwable: Throwable) {
      LOG.warn(decode(-1061347863, 1061340169, 36506160689484L.toInt()) + throwable.message, throwable)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel?,
    disconnectReason: String
  ) {
    try {
      // Integer division truncates, so 125000 ms gives 125 seconds and then 2 minutes; anything
      // under 60000 ms gives 0.
      val timeInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      // A null user throws here, and the catch turns it into a warning, so no disconnect event is
      // logged.
      val clientId = ClientId(user!!.userId.clientIdValue)
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(disconnectReason, clientId, currentGuests, timeInMinutes)
    }
    catch (throwable: Throwable) {
      LOG.warn(decode(-518702955, 518712750, 49155382006833L.toInt()) + throwable.message, throwable)
    }
  }

  companion object {
    /**
     * Lives in the companion, so one value is shared by every instance in the process.
     */
    private var testMode: Boolean = false
    /**
     * Filled once at class initialisation; decodedStrings is a cache with the same 17 slots,
     * filled lazily by decode.
     */
    private val encodedStrings: Array<String?> = readEncodedStrings()
    private val decodedStrings: Array<String?> = arrayOfNulls(17)
    private val LOG: Logger = Logger.getInstance(GuestSessionService::class.java)

    @JvmStatic
    fun isTestMode(): Boolean {
      return testMode
    }

    @JvmStatic
    fun setTestMode(enabled: Boolean) {
      testMode = enabled
    }

    @JvmStatic
    fun isProductionMode(): Boolean {
      return !isTestMode()
    }

    /**
     * The enum constant's name is what the lobby reporter receives.
     */
    private fun transportName(type: TransportType): String = type.name

    // Splits the stored parts into length-prefixed chunks and unmasks each of them;
    // the length of a part's first chunk is given separately.
    private fun readEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      // Each triple holds the data, a key and the first chunk's length. After each chunk, the next
      // character's code gives the next chunk's length. For example, a 14-char chunk followed by a
      // character of code 5 means the next chunk is the 5 characters after that one.
      for ((data, key, firstLength) in listOf(Triple("", 101, 14), Triple("", 91, 71))) {
        var start = 0
        var length = firstLength
        while (start < data.length) {
          val chars = data.substring(start, start + length).toCharArray()
          var position = 0
          do {
            // The mask repeats every 7 positions, so position 8 uses the same mask entry as
            // position 1, because 8 % 7 = 1.
            chars[position] = (chars[position].code xor (key xor chunkMask(position % 7))).toChar()
            position++
          }
          while (position < chars.size)
          // Each chunk fills the next slot in order across both triples, so the slot numbers used
          // by decode follow that order.
          strings[count++] = String(chars).intern()
          start += length
          if (start >= data.length) {
            break
          }
          length = data[start].code
          start++
        }
      }
      return strings
    }

    /**
     * Only 0 to 6 are ever passed, since callers take position % 7; the else branch covers 6.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 25
      1 -> 13
      2 -> 113
      3 -> 20
      4 -> 87
      5 -> 7
      else -> 84
    }

    // Decodes a stored string on first use and caches it.
    private fun decode(slotPart: Int, keyPart: Int, salt: Int): String {
      // The slot is the low 16 bits of the three values combined by xor, and it must fall below
      // 17, or the array access throws.
      val slot = (slotPart xor salt xor 0x6ca9) and 0xffff
      if (decodedStrings[slot] == null) {
        // A missing stored string returns an empty result without filling the cache.
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        // The first character's low byte, passed through the substitution table, gives a shift
        // subtracted from both keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = keyPart xor salt
        // The low byte of the mixed value seeds even positions and the next byte seeds odd ones,
        // each wrapped into 0..255; for example, a byte of 10 with a shift of 30 gives -20, which
        // becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate rolling keys. After each character, the key is
        // rotated right by 3 within 8 bits and xored with the decoded character, so each output
        // depends on every earlier character of the same parity. For example, key 9 rotates to 33
        // before the xor.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caching means each slot is decoded at most once; later calls return the interned string
        // directly.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * The argument is always masked to 0..255 by decode, so only 255 reaches the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 63; 1 -> 236; 2 -> 61; 3 -> 184; 4 -> 24; 5 -> 229; 6 -> 106; 7 -> 117; 8 -> 14; 9 -> 130
      10 -> 207; 11 -> 153; 12 -> 32; 13 -> 96; 14 -> 3; 15 -> 208; 16 -> 102; 17 -> 64; 18 -> 168; 19 -> 39
      20 -> 116; 21 -> 85; 22 -> 56; 23 -> 247; 24 -> 213; 25 -> 4; 26 -> 174; 27 -> 177; 28 -> 235; 29 -> 189
      30 -> 206; 31 -> 119; 32 -> 163; 33 -> 23; 34 -> 197; 35 -> 156; 36 -> 6; 37 -> 100; 38 -> 140; 39 -> 36
      40 -> 67; 41 -> 60; 42 -> 224; 43 -> 157; 44 -> 80; 45 -> 8; 46 -> 201; 47 -> 87; 48 -> 72; 49 -> 20
      50 -> 50; 51 -> 226; 52 -> 84; 53 -> 143; 54 -> 180; 55 -> 237; 56 -> 112; 57 -> 22; 58 -> 122; 59 -> 118
      60 -> 186; 61 -> 241; 62 -> 170; 63 -> 255; 64 -> 93; 65 -> 150; 66 -> 182; 67 -> 86; 68 -> 79; 69 -> 48
      70 -> 89; 71 -> 92; 72 -> 165; 73 -> 5; 74 -> 240; 75 -> 88; 76 -> 160; 77 -> 70; 78 -> 212; 79 -> 204
      80 -> 120; 81 -> 194; 82 -> 216; 83 -> 198; 84 -> 146; 85 -> 73; 86 -> 190; 87 -> 43; 88 -> 253; 89 -> 221
      90 -> 138; 91 -> 195; 92 -> 53; 93 -> 203; 94 -> 30; 95 -> 59; 96 -> 69; 97 -> 47; 98 -> 101; 99 -> 230
      100 -> 44; 101 -> 77; 102 -> 31; 103 -> 110; 104 -> 114; 105 -> 137; 106 -> 42; 107 -> 141; 108 -> 126; 109 -> 113
      110 -> 159; 111 -> 76; 112 -> 249; 113 -> 82; 114 -> 217; 115 -> 41; 116 -> 124; 117 -> 192; 118 -> 34; 119 -> 94
      120 -> 167; 121 -> 52; 122 -> 161; 123 -> 108; 124 -> 123; 125 -> 164; 126 -> 103; 127 -> 215; 128 -> 10; 129 -> 132
      130 -> 49; 131 -> 223; 132 -> 78; 133 -> 181; 134 -> 152; 135 -> 95; 136 -> 9; 137 -> 166; 138 -> 155; 139 -> 242
      140 -> 214; 141 -> 16; 142 -> 33; 143 -> 144; 144 -> 11; 145 -> 133; 146 -> 158; 147 -> 148; 148 -> 209; 149 -> 199
      150 -> 129; 151 -> 55; 152 -> 248; 153 -> 28; 154 -> 244; 155 -> 142; 156 -> 83; 157 -> 38; 158 -> 58; 159 -> 232
      160 -> 176; 161 -> 202; 162 -> 1; 163 -> 188; 164 -> 74; 165 -> 250; 166 -> 136; 167 -> 218; 168 -> 246; 169 -> 2
      170 -> 15; 171 -> 219; 172 -> 97; 173 -> 26; 174 -> 111; 175 -> 104; 176 -> 251; 177 -> 196; 178 -> 145; 179 -> 205
      180 -> 40; 181 -> 254; 182 -> 105; 183 -> 169; 184 -> 185; 185 -> 162; 186 -> 51; 187 -> 191; 188 -> 62; 189 -> 54
      190 -> 35; 191 -> 99; 192 -> 172; 193 -> 193; 194 -> 171; 195 -> 37; 196 -> 245; 197 -> 220; 198 -> 45; 199 -> 71
      200 -> 81; 201 -> 68; 202 -> 227; 203 -> 210; 204 -> 107; 205 -> 225; 206 -> 239; 207 -> 175; 208 -> 183; 209 -> 200
      210 -> 12; 211 -> 98; 212 -> 0; 213 -> 46; 214 -> 233; 215 -> 65; 216 -> 57; 217 -> 75; 218 -> 127; 219 -> 115
      220 -> 25; 221 -> 151; 222 -> 7; 223 -> 13; 224 -> 121; 225 -> 125; 226 -> 228; 227 -> 231; 228 -> 243; 229 -> 21
      230 -> 222; 231 -> 154; 232 -> 90; 233 -> 109; 234 -> 135; 235 -> 18; 236 -> 234; 237 -> 17; 238 -> 178; 239 -> 238
      240 -> 252; 241 -> 29; 242 -> 27; 243 -> 66; 244 -> 187; 245 -> 134; 246 -> 19; 247 -> 131; 248 -> 147; 249 -> 91
      250 -> 211; 251 -> 179; 252 -> 149; 253 -> 173; 254 -> 139
      else -> 128
    }
  }
}
