package com.zennero.app.data

import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Keeps item photos in step with the backup server (endpoint item-photos.php
 * under [ServerBackup.BASE_URL], same store key and token), so every device
 * of the store and the QR menu (published under the store's qr id) have them.
 *
 * A photo's version is [ItemImages.versionOf]; the server keeps the newest
 * version of each item's photo and, for a deleted one, the time it was
 * deleted. Requests run one at a time on a background thread.
 */
object ItemPhotoSync {

    private const val ENDPOINT = "item-photos.php"

    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rpos-item-photos").apply { isDaemon = true }
    }

    private fun request(email: String, token: String, action: String) = JSONObject()
        .put("store", ServerBackup.storeKey(email)).put("token", token).put("action", action)

    /** Deletes (email → item id) the server has not confirmed yet; used only on [executor]. */
    private val pendingDeletes = mutableSetOf<Pair<String, String>>()

    private fun postDelete(email: String, token: String, itemId: String): Boolean {
        val (code, res) = ServerBackup.post(ENDPOINT, request(email, token, "delete").put("id", itemId))
        return code == 200 && res != null && res.optBoolean("ok")
    }

    /** Removes the item's photo from the server (the server records when). */
    fun delete(email: String, token: String, itemId: String) {
        executor.submit {
            try {
                if (!postDelete(email, token, itemId)) pendingDeletes += email to itemId
            } catch (e: Exception) {
                pendingDeletes += email to itemId
                e.printStackTrace()
            }
        }
    }

    /**
     * One sync pass over [images] (item id → local path):
     *  - a local photo newer than the server's is uploaded;
     *  - a server photo newer than the local one (or missing here) is downloaded
     *    into itemimages/ and reported in `linked` (item id → new path);
     *  - a local photo deleted on the server after it was taken, or whose item is
     *    no longer on the menu, is reported in `removed`.
     * Only items in [itemIds] are uploaded or downloaded; with an empty [itemIds]
     * (menu not loaded) nothing is removed for being off the menu. [done] runs on
     * the background thread, and only when something changed.
     */
    fun sync(
        email: String,
        token: String,
        images: Map<String, String>,
        itemIds: Set<String>,
        qrId: String,
        done: (linked: Map<String, String>, removed: Set<String>) -> Unit
    ) {
        executor.submit {
            try {
                pendingDeletes.removeAll { it.first == email && (it.second in images || runCatching { postDelete(email, token, it.second) }.getOrDefault(false)) }
                val (code, list) = ServerBackup.post(ENDPOINT, request(email, token, "list"))
                if (code != 200 || list == null || !list.optBoolean("ok")) return@submit
                val remote = list.optJSONObject("photos") ?: JSONObject()   // id → version
                val deleted = list.optJSONObject("deleted") ?: JSONObject() // id → deleted at
                val linked = mutableMapOf<String, String>()
                val removed = mutableSetOf<String>()

                for ((id, path) in images) {
                    if (id !in itemIds) {
                        if (itemIds.isNotEmpty()) removed += id
                        continue
                    }
                    val file = File(path)
                    if (!file.exists()) continue
                    val version = ItemImages.versionOf(file)
                    val remoteVersion = remote.optLong(id, 0L)
                    if (remoteVersion == 0L && deleted.optLong(id, 0L) >= version) {
                        removed += id
                    } else if (version > remoteVersion) {
                        ServerBackup.post(
                            ENDPOINT, request(email, token, "put").put("qr", qrId)
                                .put("id", id).put("v", version).put("data", B64.encode(file.readBytes()))
                        )
                    }
                }

                for (id in remote.keys()) {
                    if (id !in itemIds || (email to id) in pendingDeletes) continue
                    val remoteVersion = remote.optLong(id, 0L)
                    val local = images[id]?.let { File(it) }?.takeIf { it.exists() }
                    if (local != null && ItemImages.versionOf(local) >= remoteVersion) continue
                    val (c, got) = ServerBackup.post(ENDPOINT, request(email, token, "get").put("id", id))
                    if (c != 200 || got == null || !got.optBoolean("ok")) continue
                    val bytes = B64.decode(got.optString("data"))
                    if (bytes.isEmpty()) continue
                    // Named like ItemImages.store, so the version survives; older photos of the item go.
                    val dir = AppPaths.dataDir("itemimages")
                    val target = File(dir, "${id}_${got.optLong("v", remoteVersion)}.jpg")
                    target.writeBytes(bytes)
                    dir.listFiles { f -> f.name.startsWith("${id}_") && f != target }?.forEach { it.delete() }
                    linked[id] = target.absolutePath
                }

                if (linked.isNotEmpty() || removed.isNotEmpty()) done(linked, removed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
