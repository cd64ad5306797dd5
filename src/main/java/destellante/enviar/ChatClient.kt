package destellante.enviar

import android.content.Context
import com.dalrivo.MainActivity
import org.json.JSONObject

/**
 * Answers a file offer: tells the requester at targetIp that this node accepts or denies it.
 */
object ChatClient {

    fun sendFileAccept(targetIp: String, context: Context, msgId: String) {
        val activity = context as MainActivity
        activity.sendUdp(targetIp, JSONObject().put("type", "file_accept").put("msg_id", msgId).put("sender", activity.nodeId))
    }

    fun sendFileDeny(targetIp: String, context: Context, msgId: String) {
        val activity = context as MainActivity
        activity.sendUdp(targetIp, JSONObject().put("type", "file_deny").put("msg_id", msgId).put("sender", activity.nodeId))
    }
}
