package com.pelnenix.bearing.client.util.file

import java.io.File

object FilesystemUtil {
    /** Writes [data] to [path], creating its folders; a partly written file is replaced atomically. */
    @JvmStatic
    fun saveDataToFile(data: ByteArray, path: String) {
        val file = File(path)
        file.parentFile?.mkdirs()
        // Written in full to a sibling ".part" file first, so the target path never holds half the
        // data. Keeping it in the same folder lets the rename replace the file in place.
        val temp = File(file.parentFile, file.name + ".part")
        temp.writeBytes(data)
        temp.renameTo(file)
    }
}
