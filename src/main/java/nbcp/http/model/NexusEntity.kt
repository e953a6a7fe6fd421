/*
 * One component with its group, name, version and owned assets.
 */
package nbcp.http.model

class NexusEntity {
    var format: String = ""
    var group: String = ""
    var name: String = ""
    var version: String = ""
    var assets: MutableList<NexusAssetEntity> = mutableListOf<NexusAssetEntity>()
}
