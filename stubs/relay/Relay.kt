/*
 * Stand-in for the online relay server, which is not part of this project: a small TCP server on
 * loopback that stands in for the host (seat 1) of each room it is given. A line
 * "JOIN <room> <name>" from a joiner of an open room gets "SEAT <n>" (2 to 4); an unknown room is
 * closed, a full or started one gets "FULL". Once the first joiner sits down the host waits
 * hostWaitMs, sends "START <players>" to everyone seated, and after matchMs sends "END" and closes
 * them, which opens the room again.
 *
 * Run: relay.RelayKt <port> <hostWaitMs> <matchMs> <room>...
 */
package relay

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class Relay(port: Int, rooms: List<String>, private val hostWaitMs: Long, private val matchMs: Long) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val seated = rooms.associateWith { mutableListOf<Socket>() }
    private val started = mutableSetOf<String>()

    val port: Int get() = server.localPort

    fun start(): Relay {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) } }
            }
        }
        return this
    }

    private fun serve(s: Socket) {
        val words = s.getInputStream().bufferedReader().readLine()?.split(" ", limit = 3).orEmpty()
        val room = seated[words.getOrNull(1)]
        if (words.firstOrNull() != "JOIN" || room == null) return s.close()
        synchronized(room) {
            if (room.size == 3 || words[1] in started) {
                send(s, "FULL"); s.close(); return
            }
            room += s
            send(s, "SEAT ${room.size + 1}")
            if (room.size == 1) thread(isDaemon = true) { runMatch(words[1], room) }
        }
    }

    private fun runMatch(code: String, room: MutableList<Socket>) {
        Thread.sleep(hostWaitMs)
        val players = synchronized(room) { started += code; room.toList() }
        players.forEach { send(it, "START ${players.size + 1}") }
        Thread.sleep(matchMs)
        synchronized(room) {
            players.forEach { send(it, "END"); it.close() }
            room.clear(); started -= code
        }
    }

    private fun send(s: Socket, line: String) {
        runCatching { s.getOutputStream().apply { write("$line\n".toByteArray()); flush() } }
    }

    override fun close() {
        server.close()
        seated.values.forEach { room -> synchronized(room) { room.forEach { it.close() } } }
    }
}

fun main(args: Array<String>) {
    val relay = Relay(args[0].toInt(), args.drop(3), args[1].toLong(), args[2].toLong()).start()
    println("relay on 127.0.0.1:${relay.port}")
    Thread.currentThread().join()
}
