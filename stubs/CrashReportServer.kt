// Replacement for the crash-report server that App's @AcraHttpSender posts to, which can't be had
// here: it takes each POST, keeps the report as a file in the given folder and prints one line.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class CrashReportServer(address: InetSocketAddress, private val folder: File) {
    private val server = HttpServer.create(address, 0)

    init {
        server.createContext("/") { exchange ->
            folder.mkdirs()
            val report = File.createTempFile("report-", ".json", folder)
            report.writeBytes(exchange.requestBody.readBytes())
            println("crash-report server: ${exchange.requestMethod} ${exchange.requestURI} kept as $report")
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
    }

    fun start() {
        server.start()
        println("crash-report server: listening on ${server.address}")
    }

    fun stop() {
        server.stop(0)
    }
}
