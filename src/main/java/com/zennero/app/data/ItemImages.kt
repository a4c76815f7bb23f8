package com.zennero.app.data

import java.io.File
import org.json.JSONObject

/**
 * Fotos de itens: guardadas em itemimages/ e o mapa delas serializado em JSON.
 */
object ItemImages {

    /**
     * Plugue do processamento de imagem para thumbnail JPEG,
     * em source → target com lado máx dado. Quando null ou com falha, store
     * cai no fallback de cópia. [Volatile] para visibilidade.
     */
    @Volatile
    var thumbnailer: ((source: File, target: File, maxEdge: Int) -> Boolean)? = null

    /**
     * Normaliza a foto para thumbnail e guarda em itemimages/ com chave
     * (itemId_<timestamp>.jpg) – itemId primeiro para poder purgar as fotos antigas
     * quando o item muda de foto. Devolve o arquivo final.
     */
    fun store(source: File, itemId: String): File {
        val dir = AppPaths.dataDir("itemimages")
        // The timestamp gives each call a new path, and the previous file for this item is then
        // deleted below.
        val target = File(dir, "${itemId}_${System.currentTimeMillis()}.jpg")
        val ok = try {
            // A null thumbnailer, a false result or a thrown error all count as failure and fall
            // back to copying.
            thumbnailer?.invoke(source, target, 640) == true
        } catch (_: Throwable) { false }
        // The fallback copies the source unresized.
        if (!ok) source.copyTo(target, overwrite = true)
        // Limpa toda foto anterior do item – guarda só a atual.
        dir.listFiles { f -> f.name.startsWith("${itemId}_") && f != target }?.forEach { it.delete() }
        return target
    }

    /**
     * Versão da foto: o carimbo de tempo do nome (itemId_<timestamp>.jpg);
     * para outros nomes, a data de modificação do arquivo.
     */
    fun versionOf(file: File): Long =
        file.nameWithoutExtension.substringAfterLast('_').toLongOrNull() ?: file.lastModified()

    /** Mapa → JSON {"Balcao":"/caminho/foto.jpg",...}. */
    fun encode(map: Map<String, String>): String {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        return o.toString()
    }

    /** JSON {"Balcao":"/caminho/foto.jpg",...} → mapa. Entradas de arquivos sumidos saem. */
    fun decode(raw: String?): Map<String, String> = try {
        // Null, blank or malformed JSON all decode to an empty map.
        if (raw.isNullOrBlank()) emptyMap() else {
            val o = JSONObject(raw)
            o.keys().asSequence().associateWith { o.optString(it) }
                .filterValues { File(it).exists() }
        }
    } catch (_: Exception) { emptyMap() }
}
