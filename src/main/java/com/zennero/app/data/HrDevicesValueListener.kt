package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

/**
 * Firebase [ValueEventListener] for the HR device registry.
 *
 * [onUpdate] receives the snapshot converted to a [JSONObject] on the main thread, or `null`
 * when the value is missing or not an object.
 */
class HrDevicesValueListener(
    private val onUpdate: (JSONObject?) -> Unit,
) : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // Any valueToJson result that is not a JSONObject becomes null, and null is still posted
        // so the receiver learns the value is gone.
        val json = FirebaseManager.valueToJson(snapshot.value) as? JSONObject
        FirebaseManager.mainHandler.post { onUpdate(json) }
    }
}
