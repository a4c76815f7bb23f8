/*
 * Keeps a restaurant store's data in step with Firebase Realtime Database. Push functions write
 * orders, notices, handovers, waiter calls, the catalog, settings, table status, licenses, HR and
 * QR-menu data, and listen functions attach value listeners that turn snapshots into model
 * objects, maps or org.json values. Every cloud call except verifyStoreLogin and verifyBranchLogin
 * goes through whenReady. whenReady holds the call on the main thread until prepareSession has
 * signed the device in and written its membership under stores/{key}/members, or until the
 * 8-second fallback fires; those two login checks sign in on their own. useCredentials sets
 * storeKey, password and branchLoginKey, and any change to them forces a new membership check.
 * Listeners are kept in activeListeners and stamped with listenerGeneration, so stopListening
 * removes the live ones and any that are still queued.
 */
package com.zennero.app.data

import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud sync layer (Firebase Realtime Database).
 *
 * Store data lives under stores/{storeEmailKey}/:
 *  /config     email, restaurantName, branchName, pin, password
 *  /members    anonymous uids that joined the store as owner or branch
 *  /settings   the settings map
 *  /orders/    orders keyed by order id, plus a _reset marker
 *  /notices    owner notices to branches {id, text, branchId, branchName, from, createdAt, read}
 *  /catalog    categories, menu items and tables
 *  /tableStatus, /hr
 *  /handovers  cash handovers keyed by id; /calls/{branchKey}  waiter calls {id, to, toName, from, at}
 */
object FirebaseManager {
    // Realtime Database URL.
    private const val firebaseUrl = "https://example-db.firebaseio.example"
    /**
     * Root reference; every path in this object is built from it with child() calls.
     */
    private val database = FirebaseDatabase.getInstance().reference
    /**
     * Main-looper handler. The session fields sessionReady, preparing and pending are read and
     * written only inside its posts or in callbacks that run on the main thread, which is why they
     * need no lock.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    // Tablets sign in anonymously; the uid keys member, health and bridge records.
    private val auth = FirebaseAuth.getInstance()
    /**
     * Each registered ref and listener pair, kept so stopListening can detach them; reads and
     * writes happen under the FirebaseManager monitor.
     */
    private val activeListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Bumped by stopListening; listen compares its captured copy with this value to drop requests
     * made before the stop.
     */
    @Volatile private var listenerGeneration = 0
    /**
     * Key of the current store as produced by safeKey, or empty when no store email is set;
     * prepareSession skips the join while it is blank.
     */
    @Volatile private var storeKey: String = ""
    /**
     * Trimmed store or branch password, sent as the member "key" field when joining.
     */
    @Volatile private var password: String = ""
    // Set when signing in to a branch account directly (no store email typed).
    @Volatile private var branchLoginKey: String = ""

    /** Cloud calls are queued on the main thread until sign-in and the
     * membership write have finished. */
    private var sessionReady = false
    /**
     * True while a prepareSession run is waiting for sign-in or the timeout, so a second call does
     * not start a parallel run.
     */
    private var preparing = false
    /**
     * Blocks waiting for the session, run in the order they were queued once finishSession fires.
     */
    private val pending = mutableListOf<() -> Unit>()
    /**
     * The check runs inside a main-thread post, so a block runs immediately only when the session
     * is already ready; otherwise it joins the queue, and prepareSession is nudged, which does
     * nothing if a run is in progress.
     */
    private fun whenReady(block: () -> Unit) {
        mainHandler.post {
            if (sessionReady) block() else {
                pending.add(block)
                prepareSession()
            }
        }
    }

    private fun safeKey(email: String) =
        email.trim().replace(".", "_")

    private fun postResult(
        onResult: (Boolean, Map<String, String>?) -> Unit,
        success: Boolean,
        data: Map<String, String>?,
    ) {
        mainHandler.post { onResult(success, data) }
    }

    /**
     * Remember the store credentials in memory (posted to the main thread).
     * A changed store, password or branch login starts a new session.
     */
    fun useCredentials(storeEmail: String, password: String, branchLoginId: String) {
        // Posting keeps credential changes in order with the whenReady posts that read these
        // fields.
        mainHandler.post {
            // Blank inputs leave empty keys; an empty branch key later selects the "owner" role
            // rather than "branch".
            val nextStoreKey = if (storeEmail.isBlank()) "" else safeKey(storeEmail)
            val nextPassword = password.trim()
            val nextBranchKey = if (branchLoginId.isBlank()) "" else branchKey(branchLoginId)
            // Any one of the three values differing counts as a new identity, which needs its own
            // membership write.
            val memberChanged = nextStoreKey != storeKey || nextPassword != this.password ||
                nextBranchKey != branchLoginKey
            storeKey = nextStoreKey
            this.password = nextPassword
            branchLoginKey = nextBranchKey
            // Clearing the flag makes calls queued from here on wait for the new session instead
            // of running under the old member record.
            if (memberChanged) sessionReady = false
            // Also covers the first call, when nothing has been prepared yet; repeated calls are
            // absorbed by the preparing guard.
            if (!sessionReady) prepareSession()
        }
    }

    /** Anonymous auth + idempotent membership write. The queued calls run
     * when that is done, or after 8 seconds at the latest. */
    private fun prepareSession() {
        // Only one preparation runs at a time; later callers just add to pending and rely on this
        // run to drain it.
        if (preparing) return
        preparing = true
        // Local to this run, so the timeout and the sign-in/join path together trigger
        // finishSession only once, and a timer left over from an earlier run cannot touch a newer
        // one.
        var finished = false
        fun finishSession() {
            if (finished) return
            finished = true
            preparing = false
            sessionReady = true
            // The queue is copied and cleared before running, so blocks that call whenReady again
            // neither change the list being walked nor get run twice; since sessionReady is
            // already true, those new calls run directly in their own posts.
            val queued = pending.toList()
            pending.clear()
            queued.forEach { it() }
        }
        // Fallback: after 8 seconds the session counts as ready even if sign-in or the join has
        // not answered, so queued calls are not held forever.
        mainHandler.postDelayed({ finishSession() }, 8_000L)
        signIn { uid ->
            val role = if (branchLoginKey.isBlank()) "owner" else "branch"
            // Same format that join saves as cloudMember. For uid "u1", store "a@b_com" and owner
            // role it reads "u1|a@b_com|owner|", and a match means this device already joined this
            // store in this role.
            val signature = "$uid|$storeKey|$role|$branchLoginKey"
            // No uid, no store, no password, or an existing matching record all skip the write;
            // the session is still marked ready either way.
            if (uid == null || storeKey.isBlank() || password.isBlank() ||
                LocalStore.loadConfig()["cloudMember"] == signature) {
                finishSession()
            } else join(storeKey, password, branchLoginKey) { finishSession() }
        }
    }

    /**
     * Reuses the existing user when there is one; otherwise signs in anonymously. Task listeners
     * added without an executor run on the main thread, and a failed sign-in reports null.
     */
    private fun signIn(onDone: (String?) -> Unit) {
        auth.currentUser?.let { onDone(it.uid); return }
        auth.signInAnonymously().addOnCompleteListener {
            onDone(if (it.isSuccessful) it.result?.user?.uid else null)
        }
    }

    /** Register the signed-in uid as an owner or branch member of a store. */
    private fun join(store: String, key: String, loginKey: String, onDone: (Boolean) -> Unit) {
        // With no signed-in user the write is not tried and the caller gets false.
        val uid = auth.currentUser?.uid ?: return onDone(false)
        val role = if (loginKey.isBlank()) "owner" else "branch"
        // key holds the trimmed password, joinedAt the device clock and role the owner/branch
        // choice made from loginKey.
        val member = mutableMapOf<String, Any>(
            "role" to role,
            "key" to key.trim(),
            "device" to "android",
            "joinedAt" to System.currentTimeMillis()
        )
        // Branch members also record their normalized login key; owners leave it out.
        if (loginKey.isNotBlank()) member["loginKey"] = loginKey
        // After a successful write the signature is stored locally, letting later prepareSession
        // runs skip the join for the same uid, store, role and login key.
        database.child("stores").child(store).child("members")
            .child(uid).setValue(member) { err, _ ->
                if (err == null) LocalStore.updateConfig(mapOf("cloudMember" to "$uid|$store|$role|$loginKey"))
                onDone(err == null)
            }
    }

    /**
     * Reports null when the read fails or the node holds no String.
     */
    private fun readString(ref: DatabaseReference, onDone: (String?) -> Unit) {
        ref.get().addOnCompleteListener {
            onDone(if (it.isSuccessful) it.result?.getValue(String::class.java) else null)
        }
    }

    /** Delivers only the first result, on the main thread; reports failure
     * if nothing arrived within 12 seconds. */
    private fun <T> once(onResult: (Boolean, T?) -> Unit): (Boolean, T?) -> Unit {
        // done is read and set only inside main-thread posts, so whichever result is posted first
        // is the only one delivered.
        var done = false
        // Every call, from any thread, is moved to the main thread before the done check.
        val safe: (Boolean, T?) -> Unit = { ok, value ->
            mainHandler.post { if (!done) { done = true; onResult(ok, value) } }
        }
        // The timer starts when once() is called, not when the cloud request goes out, so time
        // spent waiting for the session also counts toward the 12 seconds.
        mainHandler.postDelayed({ safe(false, null) }, 12_000L)
        return safe
    }

    /**
     * Passes null when no user is signed in or the token request fails. With false the token is
     * not refreshed by force, so a cached, still-valid token may be returned.
     */
    fun backupToken(onResult: (String?) -> Unit) = whenReady {
        val user = auth.currentUser ?: return@whenReady onResult(null)
        user.getIdToken(false).addOnCompleteListener {
            onResult(if (it.isSuccessful) it.result?.token else null)
        }
    }

    /**
     * The generation is captured now, at request time, because registration may wait in the
     * session queue.
     */
    private fun listen(ref: DatabaseReference, listener: ValueEventListener) {
        val generation = listenerGeneration
        // Same monitor as the @Synchronized stopListening, so a registration and a stop cannot
        // interleave.
        whenReady { synchronized(FirebaseManager) {
            // Skip listeners requested before the last stopListening().
            if (generation != listenerGeneration) return@synchronized
            ref.addValueEventListener(listener)
            activeListeners.add(ref to listener)
        } }
    }

    /**
     * The bump comes before removal, so any listen still queued sees a newer generation and never
     * registers.
     */
    @Synchronized fun stopListening() {
        listenerGeneration++
        activeListeners.forEach { (ref, listener) -> ref.removeEventListener(listener) }
        activeListeners.clear()
    }

    // ---------------- config ----------------
    fun saveStoreConfig(
        email: String,
        restaurantName: String,
        branchName: String,
        pin: String,
        password: String,
    ) {
        // The key is computed from the raw email and trimmed inside safeKey; the stored "email"
        // field is the trimmed email.
        val keyName = safeKey(email)
        val config = mapOf(
            "email" to email.trim(),
            "restaurantName" to restaurantName,
            "branchName" to branchName,
            "pin" to pin,
            "password" to password.trim(),
        )
        // Only after the config write succeeds does this device join as owner; join trims the
        // password the same way the config copy was trimmed.
        whenReady {
            database.child("stores").child(keyName).child("config").setValue(config) { error, _ ->
                if (error == null) join(keyName, password, "") {}
            }
        }
    }

    /**
     * Resolves a store email plus typed password to the store's config map; onResult is called
     * once, on the main thread, and reports failure after 12 seconds if nothing completes.
     */
    fun verifyStoreLogin(
        email: String,
        passwordInput: String,
        onResult: (Boolean, Map<String, String>?) -> Unit,
    ) {
        val key = safeKey(email)
        val input = passwordInput.trim()
        // Every path below reports through this wrapper, so extra or late callbacks are ignored.
        val safeResult = once(onResult)
        val ref = database.child("stores").child(key).child("config")

        // Reads three config fields in parallel and answers when all three have replied. Blank
        // names fall back to defaults: a missing branchName comes back as "Main Branch", a missing
        // pin as "".
        fun succeed() {
            val fields = listOf("restaurantName", "branchName", "pin")
            val collected = mutableMapOf<String, String>()
            // The counter is changed only in task callbacks on the main thread, so the last of the
            // three reads sees it reach zero.
            var pending = fields.size
            fields.forEach { f ->
                readString(ref.child(f)) { v ->
                    collected[f] = v ?: ""
                    pending--
                    if (pending == 0) {
                        safeResult(true, mapOf(
                            "email" to email.trim(),
                            "restaurantName" to collected["restaurantName"].orEmpty().ifBlank { "RPOS Store" },
                            "branchName" to collected["branchName"].orEmpty().ifBlank { "Main Branch" },
                            "pin" to collected["pin"].orEmpty(),
                            "password" to input,
                        ))
                    }
                }
            }
        }

        // Used when the stored password cannot be read: login succeeds only if the owner
        // membership write carrying the typed password is accepted.
        fun claimStore() {
            join(key, input, "") { ok ->
                if (ok) succeed() else safeResult(false, null)
            }
        }

        // Sign-in runs first so the password read is made as the signed-in user; authenticated
        // holds the uid or null.
        mainHandler.post {
            signIn { authenticated ->
                ref.child("password").get().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val stored = task.result?.getValue(String::class.java).orEmpty()
                        // Both sides are trimmed and a blank stored password never matches, so
                        // stored "1234 " and typed " 1234" pass, while an empty stored value
                        // fails.
                        if (stored.isNotBlank() && stored.trim() == input) {
                            // The membership refresh is fire-and-forget; the result does not wait
                            // for it.
                            join(key, input, "") {}
                            succeed()
                        } else safeResult(false, null)
                    }
                    // Password not readable (e.g. not a member yet): the
                    // membership write with the typed password decides.
                    else if (authenticated != null) claimStore()
                    else safeResult(false, null)
                }
            }
        }
    }

    // ---------------- branch logins (branch signs in with its own id) ----------------
    private fun branchKey(loginId: String) =
        loginId.trim().lowercase().replace(Regex("[.#$\\[\\]/]"), "_")

    /** Publish a branch's login creds so a tablet can sign in with the branch login id. */
    fun pushBranchLogin(branch: Branch, storeEmail: String, restaurantName: String) {
        // Written under branchLogins keyed by branchKey(loginId), the same key verifyBranchLogin
        // derives from what the user types.
        val login = mapOf(
            "storeEmail" to storeEmail.trim(),
            "restaurantName" to restaurantName,
            "branchId" to branch.id,
            "branchName" to branch.name,
            "password" to branch.password,
            "pin" to branch.pin,
        )
        whenReady {
            database.child("branchLogins").child(branchKey(branch.loginId)).setValue(login)
        }
    }

    /**
     * Uses the same normalization as pushBranchLogin, so "Main.Branch" removes the node
     * "main_branch".
     */
    fun removeBranchLogin(loginId: String) = whenReady {
        database.child("branchLogins").child(branchKey(loginId)).removeValue()
    }

    /** Returns the branch's full config if the login id + password match. */
    fun verifyBranchLogin(
        loginId: String,
        passwordInput: String,
        onResult: (Boolean, Map<String, String>?) -> Unit,
    ) {
        // Lowercased and stripped of key-illegal characters, so a typed "Main.Branch " matches the
        // record pushed for "main.branch".
        val key = branchKey(loginId)
        val input = passwordInput.trim()
        val safeResult = once(onResult)
        val ref = database.child("branchLogins").child(key)

        // Collects five fields and appends the typed password; any field that cannot be read comes
        // back as "".
        fun succeed() {
            val fields = listOf("storeEmail", "restaurantName", "branchId", "branchName", "pin")
            val got = mutableMapOf<String, String>()
            var pending = fields.size
            fields.forEach { f ->
                readString(ref.child(f)) { v ->
                    got[f] = v ?: ""
                    pending--
                    if (pending == 0) {
                        // associateWith keeps the listed field order and gives every field a value
                        // even if its read returned null.
                        safeResult(true, fields.associateWith { got[it].orEmpty() } + ("password" to input))
                    }
                }
            }
        }

        // Joins the branch's store with role "branch" and loginKey set to the normalized login id.
        fun claimBranch(storeEmail: String) {
            join(safeKey(storeEmail), input, key) { ok ->
                if (ok) succeed() else safeResult(false, null)
            }
        }

        mainHandler.post {
            signIn { authenticated ->
                readString(ref.child("storeEmail")) { storeEmail ->
                    if (storeEmail.isNullOrBlank()) return@readString safeResult(false, null)
                    ref.child("password").get().addOnCompleteListener { stored ->
                        if (stored.isSuccessful) {
                            val storedPassword = stored.result?.getValue(String::class.java).orEmpty()
                            // Same trimmed, non-blank comparison as the store login.
                            if (storedPassword.isNotBlank() && storedPassword.trim() == input) {
                                // The membership refresh is not awaited; succeed reads the fields
                                // right away.
                                join(safeKey(storeEmail), input, key) {}
                                succeed()
                            } else safeResult(false, null)
                        }
                        // Password not readable: the membership write decides.
                        else if (authenticated != null) claimBranch(storeEmail)
                        else safeResult(false, null)
                    }
                }
            }
        }
    }

    /** Push the full settings map for this store. */
    fun pushSettings(email: String, settings: Map<String, String>) {
        // A blank email writes nothing.
        if (email.isBlank()) return
        whenReady {
            // setValue replaces the whole settings node, so keys missing from this map are removed
            // from the cloud.
            database.child("stores").child(safeKey(email)).child("settings").setValue(settings)
        }
    }

    fun listenForSettings(email: String, onSettingsUpdated: (Map<String, String>) -> Unit) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("settings")
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Children without a key are skipped; numbers and booleans arrive as their
                // toString form and null values as "".
                val settings = snapshot.children.mapNotNull { child ->
                    val name = child.key ?: return@mapNotNull null
                    name to (child.value?.toString() ?: "")
                }.toMap()
                onSettingsUpdated(settings)
            }

            // Errors are ignored; the listener stays in activeListeners until stopListening.
            override fun onCancelled(error: DatabaseError) {}
        })
    }
    // ---------------- orders ----------------
    fun pushOrder(email: String, order: OrderRecord) {
        if (email.isBlank()) return
        // Firebase keys cannot contain "#" (it's the URL fragment separator), so
        // strip it from the order id when used as a node key.
        val key = order.id.replace("#", "")
        // For an id "#A12" the node key is "A12" while the "id" field keeps "#A12". Line items are
        // stored as a list of maps.
        val data = mapOf(
            "id" to order.id,
            "source" to order.source,
            "itemsSummary" to order.itemsSummary,
            "itemsList" to order.itemsList.map {
                mapOf("name" to it.name, "quantity" to it.quantity, "unitPrice" to it.unitPrice, "notes" to it.notes)
            },
            "totalAmount" to order.totalAmount,
            "paymentMode" to order.paymentMode,
            "isPaid" to order.isPaid,
            "statusText" to order.statusText,
            "timeAgo" to order.timeAgo,
            "createdAt" to order.createdAt,
            "taxAmount" to order.taxAmount,
            "branchId" to order.branchId,
            "branchName" to order.branchName,
            "servedBy" to order.servedBy,
            "kotPrintedBy" to order.kotPrintedBy,
            "orderNo" to order.orderNo,
            "customerName" to order.customerName,
            "customerPhone" to order.customerPhone,
            "mixedCardAmount" to order.mixedCardAmount,
            "collector" to order.collector,
            "paidBy" to order.paidBy,
            "dayTime" to order.dayTime,
            // Return/refund fields are null (not stored) when the order has no return.
            "returnedItems" to order.returnedItems.takeIf { it.isNotEmpty() }?.map {
                // Returned lines carry no notes, only name, quantity and unit price.
                mapOf("name" to it.name, "quantity" to it.quantity, "unitPrice" to it.unitPrice)
            },
            "refundAmount" to order.refundAmount.takeIf { order.hasReturn },
            "returnNote" to order.returnNote.takeIf { order.hasReturn },
        )
        // setValue overwrites the whole order node, so pushing an edited order replaces every
        // field.
        whenReady { database.child("stores").child(safeKey(email)).child("orders").child(key).setValue(data) }
    }

    // ---------------- notices (owner -> branches) ----------------
    fun pushNotice(email: String, id: String, text: String, branchId: String, branchName: String, from: String) {
        if (email.isBlank()) return
        // Text is cut to 500 characters; read starts false and createdAt is the device clock.
        val data = mapOf(
            "id" to id,
            "text" to text.take(500),
            "branchId" to branchId,
            "branchName" to branchName,
            "from" to from,
            "createdAt" to System.currentTimeMillis(),
            "read" to false
        )
        whenReady { database.child("stores").child(safeKey(email)).child("notices").child(id).setValue(data) }
    }

    // ---------------- cash handovers ----------------
    fun pushHandover(email: String, id: String, handover: CashHandover) {
        if (email.isBlank()) return
        // The handover goes through HandoverCodec's JSON and jsonToValue to become plain maps and
        // lists that setValue accepts; the cast assumes the JSON is an object.
        val data = jsonToValue(HandoverCodec.toJson(handover)) as Map<String, Any?>
        whenReady { database.child("stores").child(safeKey(email)).child("handovers").child(id).setValue(data) }
    }

    fun listenForHandovers(email: String, onUpdate: (List<CashHandover>) -> Unit) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("handovers")
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each child is turned back into JSON; a child that is not a map reaches fromJson
                // as null, and null results are dropped from the list.
                onUpdate(snapshot.children.mapNotNull { HandoverCodec.fromJson(valueToJson(it.value) as? JSONObject) })
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // ---------------- waiter calls ----------------
    fun pushCall(email: String, branchKey: String, id: String, toId: String, toName: String, from: String) {
        if (email.isBlank()) return
        // Stored under calls/{branchKey}/{id}, so each branch listens only to its own calls.
        val data = mapOf(
            "id" to id,
            "to" to toId,
            "toName" to toName,
            "from" to from,
            "at" to System.currentTimeMillis()
        )
        whenReady { database.child("stores").child(safeKey(email)).child("calls").child(branchKey).child(id).setValue(data) }
    }

    fun removeCall(email: String, branchKey: String, id: String) {
        if (email.isBlank()) return
        // Removes exactly the node written by pushCall for the same branch and id.
        whenReady { database.child("stores").child(safeKey(email)).child("calls").child(branchKey).child(id).removeValue() }
    }

    fun listenForCalls(email: String, branchKey: String, onUpdate: (List<CallRecord>) -> Unit) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("calls").child(branchKey)
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Ids come from node keys; missing string fields become "" and a missing time
                // becomes 0.
                val calls = snapshot.children.mapNotNull { child ->
                    val id = child.key ?: return@mapNotNull null
                    CallRecord(
                        id,
                        child.child("to").getValue(String::class.java) ?: "",
                        child.child("toName").getValue(String::class.java) ?: "",
                        child.child("from").getValue(String::class.java) ?: "",
                        child.child("at").getValue(Long::class.java) ?: 0L
                    )
                }
                onUpdate(calls)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * Delete the cloud orders (when deleteOrders) and record a "_reset" marker
     * with resetAt and what. onDone runs on the main thread.
     */
    fun wipeOrders(email: String, resetAt: Long, what: String, deleteOrders: Boolean,
                   onDone: (Boolean) -> Unit) {
        // A blank email reports false at once on the caller's thread, without a post.
        if (email.isBlank()) return onDone(false)
        val storeName = safeKey(email)
        val orders = database.child("stores").child(storeName).child("orders")
        // The orders are read first so every existing key can be listed in the update.
        whenReady { orders.get()
            .addOnSuccessListener { snapshot ->
                val updates = HashMap<String, Any?>()
                // Setting a key to null in updateChildren deletes it. Children o1, o2 and an old
                // _reset give {o1: null, o2: null} here, and the next line replaces _reset.
                if (deleteOrders) snapshot.children.forEach { child ->
                    child.key?.let { updates[it] = null }
                }
                // The marker is written even when deleteOrders is false, so listeners still
                // receive the reset.
                updates["_reset"] = mapOf("resetAt" to resetAt, "what" to what)
                // A multi-path updateChildren is applied atomically, so the deletions and the
                // marker land together.
                orders.updateChildren(updates) { error, _ ->
                    mainHandler.post { onDone(error == null) }
                }
            }
            .addOnFailureListener { mainHandler.post { onDone(false) } }
        }
    }

    /** Delete one node under the store. */
    fun removeStoreNode(email: String, node: String, onDone: (Boolean) -> Unit = {}) {
        if (email.isBlank()) return onDone(false)
        // The node name is used as a single child under the store; onDone runs on the main thread.
        whenReady { database.child("stores").child(safeKey(email)).child(node)
            .removeValue { error, _ -> mainHandler.post { onDone(error == null) } } }
    }

    /** Listen for the store's cloud orders; a "_reset" marker goes to onReset. */
    fun listenForOrders(
        email: String,
        onOrdersUpdated: (List<OrderRecord>) -> Unit,
        onReset: (Long, String) -> Unit = { _, _ -> },
    ) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("orders")
        // Parsing and _reset handling are done by OrdersValueListener.
        listen(ref, OrdersValueListener(onReset, onOrdersUpdated))
    }

    /**
     * Recursively turns org.json objects and arrays into Maps and Lists for setValue;
     * JSONObject.NULL becomes null and other values pass through unchanged.
     */
    private fun jsonToValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { jsonToValue(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { jsonToValue(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    /** Publish this store's QR menu under /qr/{qrId} together with the store key. */
    fun publishQrMenu(email: String, qrId: String, menu: JSONObject) {
        // Both the email and the QR id are needed, since the store link and the menu live under
        // /qr/{qrId}.
        if (email.isBlank() || qrId.isBlank()) return
        val payload = @Suppress("UNCHECKED_CAST") (jsonToValue(menu) as Map<String, Any?>)
        whenReady {
            val root = database.child("qr").child(qrId)
            // The store link and the menu are two separate writes, not one atomic update.
            root.child("store").setValue(safeKey(email))
            // Map plus puts updatedAt last, so a menu field named updatedAt is replaced by the
            // server timestamp.
            root.child("menu").setValue(payload + ("updatedAt" to ServerValue.TIMESTAMP))
        }
    }

    fun listenForTableRequests(qrId: String, branchKey: String, onUpdate: (JSONObject) -> Unit) {
        if (qrId.isBlank()) return
        val ref = database.child("qr").child(qrId).child("requests").child(branchKey)
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // An empty or non-map node arrives as an empty JSONObject, so the callback always
                // receives an object.
                onUpdate(valueToJson(snapshot.value) as? JSONObject ?: JSONObject())
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun setTableRequestStatus(qrId: String, branchKey: String, requestId: String, status: String) {
        if (qrId.isBlank()) return
        // Only the status leaf is written; other request fields stay as they are.
        whenReady { database.child("qr").child(qrId).child("requests").child(branchKey).child(requestId).child("status").setValue(status) }
    }

    fun updateTableRequest(qrId: String, branchKey: String, requestId: String, fields: Map<String, Any>) {
        if (qrId.isBlank()) return
        whenReady {
            // updateChildren merges just the given fields into the request.
            database.child("qr").child(qrId).child("requests").child(branchKey)
                .child(requestId).updateChildren(fields)
        }
    }

    fun setTableRequestCancelled(qrId: String, branchKey: String, requestId: String, text: String) {
        if (qrId.isBlank()) return
        // The cancellation text is cut to 280 characters.
        whenReady { database.child("qr").child(qrId).child("requests").child(branchKey).child(requestId).child("cancelled").setValue(text.take(280)) }
    }

    fun deleteTableRequest(qrId: String, branchKey: String, requestId: String) {
        if (qrId.isBlank()) return
        whenReady { database.child("qr").child(qrId).child("requests").child(branchKey).child(requestId).removeValue() }
    }

    /** Tablets report table occupancy under tableStatus/{branchKey}/{tableId}. */
    fun pushTableStatus(email: String, branchKey: String, tableId: String, status: String, since: Long) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("tableStatus").child(branchKey).child(tableId)
        // since is the caller's timestamp, not the server time.
        whenReady { ref.setValue(mapOf("status" to status, "since" to since)) }
    }

    fun listenForTableStatus(email: String, branchKey: String, onUpdate: (Map<String, Pair<String, Long>>) -> Unit) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("tableStatus").child(branchKey)
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val statuses = snapshot.children.mapNotNull { child ->
                    val tableId = child.key ?: return@mapNotNull null
                    // Tables with no string status are left out; a missing since becomes 0.
                    val status = child.child("status").getValue(String::class.java) ?: return@mapNotNull null
                    tableId to (status to (child.child("since").getValue(Long::class.java) ?: 0L))
                }.toMap()
                onUpdate(statuses)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // ---------------- subscription / license ----------------

    /** Live listener on /licenses/{emailKey}. */
    fun listenForLicense(email: String, onUpdate: (Map<String, String>?) -> Unit) {
        if (email.isBlank()) return
        val ref = database.child("licenses").child(safeKey(email))
        // LicenseValueListener turns the snapshot into the map passed to onUpdate.
        listen(ref, LicenseValueListener(onUpdate))
    }

    /**
     * Writes the store's trial license record, with createdAt as the
     * server timestamp.
     */
    fun createTrialLicense(email: String, restaurantName: String, expiresAt: Long) {
        if (email.isBlank()) return
        // setValue replaces the whole license record, so fields written earlier by others are
        // dropped.
        val data = mapOf(
            "email" to email.trim(),
            "restaurantName" to restaurantName,
            "active" to true,
            "plan" to "trial",
            "expiresAt" to expiresAt,
            "createdAt" to ServerValue.TIMESTAMP,
        )
        whenReady {
            database.child("licenses").child(safeKey(email)).setValue(data)
        }
    }

    /** Stamp the store's last-seen time and the app version on its license. */
    fun touchLicense(email: String) {
        if (email.isBlank()) return
        whenReady {
            // Two independent writes; the version string is a constant.
            database.child("licenses").child(safeKey(email))
                .child("lastSeenAt").setValue(ServerValue.TIMESTAMP)
            database.child("licenses").child(safeKey(email))
                .child("appVersion").setValue("1.0.42")
        }
    }

    /**
     * Device health report into /health/{emailKey}/{uid}, stamped with the
     * server time.
     */
    fun pushDeviceHealth(email: String, report: JSONObject) {
        if (email.isBlank()) return
        // The payload is built before the session is ready; lastSeenAt is added as a server
        // timestamp.
        val payload = (jsonToValue(report) as Map<String, Any?>) +
            ("lastSeenAt" to ServerValue.TIMESTAMP)
        whenReady {
            // Records are keyed by uid so each device keeps its own entry; with no user nothing is
            // written.
            val uid = auth.currentUser?.uid ?: return@whenReady
            database.child("health").child(safeKey(email)).child(uid).setValue(payload)
        }
    }

    // ---------------- HR attendance (biometric devices) ----------------

    private fun hrRef(email: String) =
        database.child("stores").child(safeKey(email)).child("hr")

    /** Live list of the store's biometric devices. */
    fun listenForHrDevices(email: String, onUpdate: (JSONObject) -> Unit) {
        if (email.isBlank()) return
        // Same JSON shape as the node, or an empty object when it is missing.
        val ref = hrRef(email).child("devices")
        listen(ref, object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                onUpdate(valueToJson(snapshot.value) as? JSONObject ?: JSONObject())
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** Store one attendance event under hr/attendance/{day}/{key}. */
    fun pushAttendance(email: String, day: String, key: String, event: JSONObject) {
        if (email.isBlank()) return
        // The cast assumes event is a JSON object; the record is stored under its day and key.
        val payload = jsonToValue(event) as Map<String, Any?>
        whenReady {
            hrRef(email).child("attendance").child(day).child(key).setValue(payload)
        }
    }

    /** Store one employee's biometric terminal number as deviceNo. */
    fun pushEmployeeTerminalNo(email: String, employeeId: String, terminalNo: String) {
        // A blank employee id would produce an empty path segment, so it is rejected along with a
        // blank email.
        if (email.isBlank() || employeeId.isBlank()) return
        whenReady {
            hrRef(email).child("employees").child(employeeId)
                .child("deviceNo").setValue(terminalNo)
        }
    }

    /** A bridge reports its presence under hr/bridges/{uid}. */
    fun reportHrBridge(email: String, name: String, version: String, branchId: String) {
        if (email.isBlank()) return
        // The name is cut to 40 characters; at is the server time of the report.
        val presence = mapOf(
            "name" to name.take(40), "version" to version,
            "branchId" to branchId, "at" to ServerValue.TIMESTAMP)
        whenReady {
            val uid = auth.currentUser?.uid ?: return@whenReady
            hrRef(email).child("bridges").child(uid).setValue(presence)
        }
    }

    /** Bridge reports whether the device answered, plus the last event time. */
    fun reportHrDeviceStatus(email: String, deviceId: String, ok: Boolean, message: String, lastEventAt: Long) {
        if (email.isBlank()) return
        // The message is cut to 160 characters, and the status is written under the device's own
        // node.
        val status = mapOf(
            "ok" to ok, "message" to message.take(160),
            "lastEventAt" to lastEventAt, "at" to ServerValue.TIMESTAMP)
        whenReady {
            hrRef(email).child("devices").child(deviceId).child("status").setValue(status)
        }
    }

    // ---------------- payment requests (manual subscription payments) ----------------

    /** One-shot read of the platform support phone. Null if unset or unreachable. */
    fun fetchSupportPhone(onResult: (String?) -> Unit) {
        whenReady {
            // The callback arrives from the task listener, on the main thread.
            readString(database.child("platform").child("supportPhone")) {
                onResult(it)
            }
        }
    }

    /** Submit a manual payment request for admin approval. */
    fun sendPayRequest(email: String, id: String, request: JSONObject, onDone: (Boolean) -> Unit) {
        // A blank email reports false at once, on the caller's thread.
        if (email.isBlank()) { onDone(false); return }
        val data = (jsonToValue(request) as Map<String, Any?>) +
            ("createdAt" to ServerValue.TIMESTAMP)
        // Wrapped in once so onDone fires one time on the main thread; if the write has not
        // finished 12 seconds after this call, including time spent waiting for the session, false
        // is reported.
        val safeOnDone = once<Any> { success, _ -> onDone(success) }
        whenReady {
            database.child("payRequests").child(safeKey(email)).child(id)
                .setValue(data)
                .addOnCompleteListener { safeOnDone(it.isSuccessful, null) }
        }
    }

    /** Fetch the store's payment requests (map of id -> request). */
    fun fetchPayRequests(email: String, onResult: (JSONObject?) -> Unit) {
        // A blank email returns without calling onResult.
        if (email.isBlank()) return
        whenReady {
            database.child("payRequests").child(safeKey(email)).get()
                .addOnCompleteListener {
                    // A missing node reads as null; report it as an empty object.
                    val obj = if (it.isSuccessful) {
                        (valueToJson(it.result?.value) as? JSONObject) ?: JSONObject()
                    } else null
                    mainHandler.post { onResult(obj) }
                }
        }
    }

    /** Fetch a /platform/{name} JSON blob as a JSONObject: empty if missing,
     * null if the read fails. */
    fun fetchPlatformJson(name: String, onResult: (JSONObject?) -> Unit) {
        whenReady {
            database.child("platform").child(name).get()
                .addOnCompleteListener {
                    // Success with no data gives an empty object; a failed read gives null.
                    val obj = if (it.isSuccessful) {
                        (valueToJson(it.result?.value) as? JSONObject) ?: JSONObject()
                    } else null
                    mainHandler.post { onResult(obj) }
                }
        }
    }

    // ---------------- catalog (menu / categories / tables) ----------------
    fun pushCatalog(
        email: String,
        categories: List<Category>,
        menuItems: List<MenuItem>,
        tables: List<RestaurantTable>,
        onDone: (Boolean) -> Unit = {},
    ) {
        // A blank email returns without writing, without calling onDone and without sharing item
        // names.
        if (email.isBlank()) return
        val data = mapOf(
            "categories" to categories.map {
                mapOf(
                    "id" to it.id,
                    "name" to it.name,
                    "iconName" to it.iconName,
                    "colorHex" to it.colorHex,
                    "nameAr" to it.nameAr
                )
            },
            "menuItems" to menuItems.map {
                mapOf(
                    "id" to it.id,
                    "name" to it.name,
                    "categoryId" to it.categoryId,
                    "price" to it.price,
                    "isVeg" to it.isVeg,
                    "isChefSpecial" to it.isChefSpecial,
                    "description" to it.description,
                    "imageCategory" to it.imageCategory,
                    "nameAr" to it.nameAr,
                    "priceSmall" to it.priceSmall,
                    "priceMedium" to it.priceMedium,
                    "priceLarge" to it.priceLarge,
                    "trackStock" to it.trackStock,
                    "stock" to it.stock,
                    "lowStockAt" to it.lowStockAt
                )
            },
            "tables" to tables.map {
                // status is stored by its enum name.
                mapOf(
                    "id" to it.id,
                    "number" to it.number,
                    "name" to it.name,
                    "capacity" to it.capacity,
                    "status" to it.status.name,
                    "occupiedDurationMinutes" to it.occupiedDurationMinutes,
                    "waiterName" to it.waiterName,
                    "branchId" to it.branchId,
                )
            }
        )
        whenReady {
            // The whole catalog node is replaced; onDone receives the write result.
            database.child("stores").child(safeKey(email)).child("catalog").setValue(data) { error, _ ->
                onDone(error == null)
            }
        }
        // Also publish the item names to the shared /itemNames dictionary.
        shareItemNames(menuItems)
    }

    // ---------------- shared item names (name-localization dictionary) ----------------
    private fun cleanItemName(name: String) = name.trim().replace(Regex("\\s+"), " ")
    /**
     * Lowercases and removes key-illegal characters but keeps spaces, so "Chicken Tikka." becomes
     * "chicken tikka".
     */
    private fun itemNameKey(name: String) =
        name.lowercase().replace(Regex("[.#$\\[\\]/]"), "")

    /** De-dup gate: each distinct name+nameAr pair is sent once per process. */
    private val sharedNamesSent = mutableSetOf<String>()

    /** Merge the menu item names (2..60 chars) and their non-blank nameAr
     * (up to 60 chars) into /itemNames via updateChildren. */
    private fun shareItemNames(menuItems: List<MenuItem>) {
        // Paths such as "tea/name" let one updateChildren write just those leaves under
        // /itemNames, leaving other fields of each entry as they are.
        val updates = mutableMapOf<String, Any>()
        for (item in menuItems) {
            val name = cleanItemName(item.name)
            val key = itemNameKey(name)
            // The length is checked after whitespace is collapsed: "A" and names over 60
            // characters are skipped.
            if (name.length !in 2..60 || key.isBlank()) continue
            val nameAr = cleanItemName(item.nameAr).take(60)
            // nameAr is part of the token, so "Tea" sent once with no nameAr is sent again when a
            // nameAr is added.
            val token = "$key|$nameAr"
            // add returns false for a token already sent in this process, which skips the repeat.
            if (!sharedNamesSent.add(token)) continue
            updates["$key/name"] = name
            if (nameAr.isNotBlank()) updates["$key/nameAr"] = nameAr
        }
        if (updates.isEmpty()) return
        // The cached dictionary is stale after a push; fetch again next time.
        sharedNamesCache = null
        // Queued like other writes; the dedup set was already updated before this point.
        whenReady { database.child("itemNames").updateChildren(updates) }
    }

    /** Names + nameAr from /itemNames, read once and cached after a
     * successful read. */
    data class SharedItemName(val name: String, val nameAr: String)
    /**
     * Filled only by a successful read and cleared by shareItemNames after it adds names.
     */
    private var sharedNamesCache: List<SharedItemName>? = null
    fun fetchSharedItemNames(onResult: (List<SharedItemName>) -> Unit) {
        // A cache hit answers right away on the caller's thread without a post.
        sharedNamesCache?.let { onResult(it); return }
        whenReady {
            database.child("itemNames").get()
                .addOnCompleteListener {
                    val names = if (it.isSuccessful) {
                        val snapshot = it.result
                        // Entries without a name are skipped; a missing nameAr becomes "".
                        snapshot?.children?.mapNotNull { child ->
                            val name = child.child("name").getValue(String::class.java)
                            if (name.isNullOrBlank()) return@mapNotNull null
                            SharedItemName(name, child.child("nameAr").getValue(String::class.java).orEmpty())
                        }.orEmpty()
                    } else emptyList()
                    // Failed reads return an empty list without caching it, so the next call tries
                    // again.
                    if (it.isSuccessful) sharedNamesCache = names
                    mainHandler.post { onResult(names) }
                }
        }
    }

    fun listenForCatalog(
        email: String,
        onCatalogUpdated: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit,
    ) {
        if (email.isBlank()) return
        val ref = database.child("stores").child(safeKey(email)).child("catalog")
        // CatalogValueListener builds the category, menu item and table lists.
        listen(ref, CatalogValueListener(onCatalogUpdated))
    }

    // ---------------- outage queue ----------------
    /** No-op. */
    fun dropPendingOrders(@Suppress("UNUSED_PARAMETER") email: String) = Unit

    /**
     * The reverse of jsonToValue: Maps become JSONObject with stringified keys, Lists become
     * JSONArray, and other values pass through as they are.
     */
    internal fun valueToJson(value: Any?): Any? {
        return when (value) {
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put("$k", valueToJson(v)) } }
            is List<*> -> JSONArray().apply { value.forEach { put(valueToJson(it)) } }
            else -> value
        }
    }
}
