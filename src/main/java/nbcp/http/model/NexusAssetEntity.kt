package nbcp.http.model

import java.time.LocalDateTime

import nbcp.base.extend.hasValue

class NexusAssetEntity {
    var downloadUrl: String = ""
    var path: String = ""
    var maven2: NexusMaven2Entity? = null
    var npm: NpmEntity? = null
    var repository: String = ""

    var lastModified: LocalDateTime = LocalDateTime.MAX

    /**
     * Returns the Maven version, then the npm version, and otherwise an empty string.
     */
    fun getVersion(): String {
        if (this.maven2 != null && this.maven2!!.version.hasValue()) {
            // Snapshot repositories return the path segment after the group and artifact segments;
            // the artifactId is one segment even when it holds dots.
            // For example, groupId "a.b" and artifactId "c" give index 3, so
            // "a/b/c/1.0-SNAPSHOT/x.jar" yields "1.0-SNAPSHOT".
            if (this.repository.contains("snapshot", ignoreCase = true)) {
                val versionIndex = this.maven2!!.groupId.split(".")
                    .size + 1
                return this.path.split("/")[versionIndex]
            } else {
                return maven2!!.version
            }
        }

        if (this.npm != null && this.npm!!.version.hasValue()) {
            return this.npm!!.version
        }

        return ""
    }
}
