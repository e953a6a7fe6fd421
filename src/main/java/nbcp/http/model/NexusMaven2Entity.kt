/*
 * Maven coordinates of an asset, read by NexusAssetEntity.getVersion.
 */
package nbcp.http.model

class NexusMaven2Entity {
    var extension: String = ""
    var groupId: String = ""
    var artifactId: String = ""
    var version: String = ""
}
