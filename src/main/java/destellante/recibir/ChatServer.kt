package destellante.recibir

import android.content.Context

/**
 * Keeps the file offers that this node has received, by message id, in SharedPreferences.
 */
object ChatServer {

    fun savePendingFileRequest(context: Context, senderIp: String, msgId: String, fileName: String) {
        context.getSharedPreferences("pending_file_requests", Context.MODE_PRIVATE).edit()
            .putString(msgId, "$senderIp::$fileName")
            .apply()
    }
}
