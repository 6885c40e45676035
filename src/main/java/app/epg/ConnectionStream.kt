package app.epg

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/** Corpo de uma resposta HTTP: fechar o fluxo também desconecta a conexão. */
class ConnectionStream(
    private val connection: HttpURLConnection,
    input: InputStream,
) : FilterInputStream(input) {
    override fun close() {
        try {
            super.close()
        } finally {
            connection.disconnect()
        }
    }
}
