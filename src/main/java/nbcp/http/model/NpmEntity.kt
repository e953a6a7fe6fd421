/*
 * npm name and version, which NexusAssetEntity.getVersion uses as a fallback.
 */
package nbcp.http.model

class NpmEntity {
    var name: String = ""
    var version: String = ""
}
