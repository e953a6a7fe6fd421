/*
 * Declares a typed client for the Docker Engine HTTP API. Abstract methods carry each endpoint
 * path and its parameter bindings through annotations, while the default methods build query
 * filters and delegate to them. The list helpers put filter values into a map, serialize it to
 * JSON and pass that string as the filters query parameter of the raw ori_ methods. The nested
 * classes mirror the JSON bodies, with public field names matching the API's capitalized keys.
 * Creating a container returns its Id, which the start, kill, inspect and remove calls then take
 * as their path variable.
 */
package nbcp.http.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nbcp.base.comm.JsonMap;
import nbcp.base.comm.MyJsonUtil;
import nbcp.base.comm.StringMap;
import nbcp.base.extend.StringHelper;
import nbcp.base.utils.JavaKotlinUtil;
import nbcp.http.HttpClient;
import nbcp.http.annotation.Delete;
import nbcp.http.annotation.Get;
import nbcp.http.annotation.NonThrow;
import nbcp.http.annotation.PathVariable;
import nbcp.http.annotation.Post;
import nbcp.http.annotation.RequestBody;
import nbcp.http.annotation.RequestParam;

@HttpClient("docker-client")
public interface DockerClientApi {

    /**
     * One row of the container list response. Its HostConfig, NetworkSettings and Mounts are the
     * narrower summary shapes that endpoint returns, unlike the fuller inspect model in
     * ContainerJson.
     */
    class DockerContainer {
        public String Id;
        public List<String> Names;
        public String Image;
        public String ImageID;
        public String Command ;
        public Integer Created ;
        public String State ;
        public String Status ;
        public HostConfigModel HostConfig ;
        public NetworkSettingsModel NetworkSettings ;
        public static class HostConfigModel {
            public String NetworkMode;
        }

        /**
         * One network attachment of the container, with its address details on that network.
         */
        public static class NetworkSettingModel {
            public String NetworkID;
            public String EndpointID;
            public String Gateway;
            public String IPAddress;
            public Integer IPPrefixLen;
            public String IPv6Gateway;
            public String MacAddress;
        }

        public static class NetworkSettingsModel {
            /**
             * Keyed by network name, with one entry per network the container is attached to.
             */
            public Map<String, NetworkSettingModel> Networks;
        }

        public List<MountsModel> Mounts;

        public static class MountsModel {
            public String Type;
            public String Source;
            public String Destination;
            public String Mode;
            public Boolean RW;
            public String Propagation;
        }

        /**
         * Returns the first name with every slash removed, so "/web" becomes "web". A null or
         * empty Names list yields "" instead of failing.
         */
        public String getContainerName() {
            if (Names == null) return "";
            if (Names.isEmpty()) return "";

            return Names.get(0).replace("/", "");
        }

        // IP address of the first attached network
        public String getContainerIp() {

            // Reads the Networks map of NetworkSettings directly, so NetworkSettings must have
            // been filled in by the response.
            var networks = NetworkSettings.Networks.values();
            // An empty Networks map gives "". Otherwise the result is the address of whichever
            // entry the map's iteration yields first.
            if (networks.isEmpty()) return "";


            return networks.stream().findFirst().get().IPAddress;
        }
    }

    /**
     * Constant names go unchanged into the status filter, so they must match the API's lowercase
     * status values. Statuses such as running are not offered by this enum.
     */
    public enum DockerContainerStatusEnum {
        exited,
        dead,
        paused
    }

    /**
     * Unfiltered listing: all three filters are null, so the filter map stays empty and no filter
     * entries are sent.
     */
    default List<DockerContainer> containers() {
        return containers(null, null, null);
    }

    default List<DockerContainer> containers(
            @RequestParam String containerName,
            @RequestParam String imageNameVersion,
            @RequestParam DockerContainerStatusEnum[] status) {

        // Each filter value is wrapped in a list because the API expects an array per key. For
        // example, containerName "web" with the others null sends filters {"name":["web"]}.
        var param = new JsonMap();
        if (StringHelper.hasValue(containerName)) {
            param.put("name", JavaKotlinUtil.listOf(containerName));
        }
        if (StringHelper.hasValue(imageNameVersion)) {
            // ancestor matches containers created from the given image reference, such as
            // "nginx:latest".
            param.put("ancestor", JavaKotlinUtil.listOf(imageNameVersion));
        }
        // A null or zero-length status array adds no status restriction at all.
        if (status != null && status.length > 0) {
            param.put("status", status);
        }

        // The all flag is passed as null, so only the serialized filter map narrows the result.
        return ori_all_containers(null, MyJsonUtil.toJson(param));
    }

    /**
     * Raw endpoint. filters must already be a JSON string; callers normally go through
     * containers(...) instead of building it by hand.
     */
    @Get("/containers/json")
    List<DockerContainer> ori_all_containers(@RequestParam Boolean all, @RequestParam String filters);

    @Post("/containers/{id}/kill")
    @NonThrow
    void killContainer(@PathVariable String id);

    @Post("/containers/{id}/start")
    @NonThrow
    void startContainer(@PathVariable String id);

    @Get("/containers/{id}/json")
    @NonThrow
    ContainerJson inspectContainer(@PathVariable String id);

    /**
     * Returns the new container's Id. A created container is not running yet, so startContainer
     * must follow with that Id.
     */
    @Post("/containers/create")
    public IdModel addContainer(@RequestBody ContainerAddModel model);

    /**
     * With force set to true, the API removes the container even while it is running.
     */
    @Delete("/containers/{id}")
    @NonThrow
    public void removeContainer(@PathVariable("id") String id, @RequestParam("force") Boolean force);

    /**
     * Response of the inspect endpoint. Its nested classes share names with those of
     * DockerContainer and ContainerAddModel but are separate, larger types, so references must
     * qualify which one they mean.
     */
    static class ContainerJson {
        public String Id;
        public String Created;
        public String Path;
        public List<String> Args;
        public StateModel State;
        public String Image;
        public String ResolvConfPath;
        public String HostnamePath;
        public String HostsPath;
        public String LogPath;
        public String Name;
        public Integer RestartCount;
        public String Driver;
        public String Platform;
        public String MountLabel;
        public String ProcessLabel;
        public String AppArmorProfile;
        public HostConfigModel HostConfig;
        public GraphDriverModel GraphDriver;
        public List<MountsModel> Mounts;
        public ConfigModel Config;
        public NetworkSettingsModel NetworkSettings;

        public static class StateModel {
            public String Status;
            public Boolean Running;
            public Boolean Paused;
            public Boolean Restarting;
            public Boolean OOMKilled;
            public Boolean Dead;
            public Integer Pid;
            public Integer ExitCode;
            public String Error;
            public String StartedAt;
            public String FinishedAt;
        }

        public static class LogConfigModel {
            public String Type;
            public Map Config;
        }

        public static class RestartPolicyModel {
            public String Name;
            public Integer MaximumRetryCount;
        }

        /**
         * The container's applied host settings as reported by inspect. Sizes such as Memory and
         * ShmSize are Long byte counts here.
         */
        public static class HostConfigModel {
            public List<String> Binds;
            public String ContainerIDFile;
            public LogConfigModel LogConfig;
            public String NetworkMode;
            public Map PortBindings;
            public RestartPolicyModel RestartPolicy;
            public Boolean AutoRemove;
            public String VolumeDriver;
            public List<Integer> ConsoleSize;
            public String CgroupnsMode;
            public List<String> Dns;
            public List<String> DnsOptions;
            public List<String> DnsSearch;
            public List<String> ExtraHosts;
            public String IpcMode;
            public String Cgroup;
            public Integer OomScoreAdj;
            public String PidMode;
            public Boolean Privileged;
            public Boolean PublishAllPorts;
            public Boolean ReadonlyRootfs;
            public String UTSMode;
            public String UsernsMode;
            public Long ShmSize;
            public String Runtime;
            public String Isolation;
            public Integer CpuShares;
            public Long Memory;
            public Long NanoCpus;
            public String CgroupParent;
            public Integer BlkioWeight;
            public List<String> BlkioWeightDevice;
            public List<String> BlkioDeviceReadBps;
            public List<String> BlkioDeviceWriteBps;
            public List<String> BlkioDeviceReadIOps;
            public List<String> BlkioDeviceWriteIOps;
            public Integer CpuPeriod;
            public Integer CpuQuota;
            public Integer CpuRealtimePeriod;
            public Integer CpuRealtimeRuntime;
            public String CpusetCpus;
            public String CpusetMems;
            public List<String> Devices;
            public Object DeviceCgroupRules;
            public Object DeviceRequests;
            public Long MemoryReservation;
            public Long MemorySwap;
            public Object MemorySwappiness;
            public Boolean OomKillDisable;
            public Integer CpuCount;
            public Integer CpuPercent;
            public Integer IOMaximumIOps;
            public Integer IOMaximumBandwidth;
            public List<String> MaskedPaths;
            public List<String> ReadonlyPaths;
        }

        public static class DataModel {
            public String LowerDir;
            public String MergedDir;
            public String UpperDir;
            public String WorkDir;
        }

        public static class GraphDriverModel {
            public DataModel Data;
            public String Name;
        }

        public static class MountsModel {
            public String Type;
            public String Source;
            public String Destination;
            public String Mode;
            public Boolean RW;
            public String Propagation;
        }

        public static class ConfigModel {
            public String Hostname;
            public String Domainname;
            public String User;
            public Boolean AttachStdin;
            public Boolean AttachStdout;
            public Boolean AttachStderr;
            public Boolean Tty;
            public Boolean OpenStdin;
            public Boolean StdinOnce;
            public List<String> Env;
            public List<String> Cmd;
            public String Image;
            public Object Volumes;
            public String WorkingDir;
            public Map Labels;
        }

        public static class NetworkModel {
            public Object IPAMConfig;
            public Object Links;
            public List<String> Aliases;
            public String NetworkID;
            public String EndpointID;
            public String Gateway;
            public String IPAddress;
            public Integer IPPrefixLen;
            public String IPv6Gateway;
            public String GlobalIPv6Address;
            public Integer GlobalIPv6PrefixLen;
            public String MacAddress;
            public Object DriverOpts;
        }

        public static class NetworkSettingsModel {
            public String Bridge;
            public String SandboxID;
            public Boolean HairpinMode;
            public String LinkLocalIPv6Address;
            public Integer LinkLocalIPv6PrefixLen;
            public Map Ports;
            public String SandboxKey;
            public Object SecondaryIPAddresses;
            public Object SecondaryIPv6Addresses;
            public String EndpointID;
            public String Gateway;
            public String GlobalIPv6Address;
            public Integer GlobalIPv6PrefixLen;
            public String IPAddress;
            public Integer IPPrefixLen;
            public String IPv6Gateway;
            public String MacAddress;
            /**
             * Keyed by network name, like DockerContainer.NetworkSettingsModel but with the fuller
             * per-network NetworkModel values.
             */
            public Map<String, NetworkModel> Networks;
        }
    }

    /**
     * Request body for container creation; every field but Entrypoint starts non-null so an unset
     * field serializes as an empty value instead of being left out. A null Entrypoint keeps the
     * image's entrypoint, which an empty one would clear.
     */
    static class ContainerAddModel {
        public List<String> Env = new ArrayList<>();
        public List<String> Cmd = new ArrayList<>();
        public String Entrypoint;
        public String Image = "";
        public Map<String, Object> Labels = new LinkedHashMap<>();
        public Map<String, Object> Volumes = new LinkedHashMap<>();
        public String WorkingDir = "";
        /**
         * Keys are port/protocol strings such as "80/tcp".
         */
        public Map<String, Object> ExposedPorts = new LinkedHashMap<>();
        public HostConfigModel HostConfig = new HostConfigModel();

        public static class HostConfigModel {
            public List<String> Binds = new ArrayList<>();
            public List<String> Links = new ArrayList<>();
            /**
             * Memory is an Integer byte count, so the largest limit it can hold is 2147483647
             * bytes, about 2 GiB. 0 leaves the container unlimited.
             */
            public Integer Memory = 0;
            public Integer NanoCpus = 0;
            public Integer CpuShares = 0;
            public Integer CpuPeriod = 0;
            /**
             * Keys match ExposedPorts entries such as "80/tcp", and each value lists the host
             * bindings for that port.
             */
            public Map<String, Object> PortBindings = new LinkedHashMap<>();
            public Boolean PublishAllPorts = false;
            public Boolean Privileged = false;
            public Boolean ReadonlyRootfs = false;
            public List<String> Dns = new ArrayList<>();
            /**
             * The container joins the default bridge network unless NetworkMode is changed before
             * addContainer is called.
             */
            public String NetworkMode = "bridge";
            /**
             * ShmSize is also an Integer byte count, with the same 2147483647 upper bound as
             * Memory.
             */
            public Integer ShmSize = 0;
        }
    }

    /**
     * Body returned by container creation; Id stays "" if the response carries none.
     */
    static class IdModel {
        public String Id = "";
    }

    /**
     * One row of the image list. Size is a byte count, and RepoTags holds the name:tag references
     * pointing at the image.
     */
    static class DockerImage {
        public String Id = "";
        public List<String> RepoTags = new ArrayList<>();
        public Long Size = 0L;
    }

    /**
     * Unfiltered image listing; the empty filter map sends no filter entries.
     */
    default List<DockerImage> images() {
        return images(null);
    }

    default List<DockerImage> images(@RequestParam String imageName) {
        var param = new JsonMap();
        // A non-blank name adds a reference filter. For example, "nginx:latest" sends filters
        // {"reference":["nginx:latest"]}.
        if (StringHelper.hasValue(imageName)) {
            param.put("reference", JavaKotlinUtil.listOf(imageName));
        }

        // As with containers, the all flag is passed as null.
        return ori_all_images(null, MyJsonUtil.toJson(param));
    }

    @Get("/images/json")
    List<DockerImage> ori_all_images(@RequestParam Boolean all, @RequestParam String filters);

    /**
     * name may be an image Id or a name:tag reference. Both fit the path variable.
     */
    @Get("/images/{name}/json")
    @NonThrow
    DockerImageDetail imageInfo(@PathVariable("name") String name);

    /**
     * Returns one map per removed item, each keyed Untagged or Deleted with the affected tag or
     * Id.
     */
    @Delete("/images/{name}")
    @NonThrow
    List<StringMap> deleteImage(@PathVariable("name") String name);

    /**
     * Inspect response for one image. It inherits Id, RepoTags and Size from the list row and adds
     * the build metadata below, all with non-null defaults.
     */
    static class DockerImageDetail extends DockerImage {
        public String Parent = "";
        public String Comment = "";
        public String Author = "";
        public String DockerVersion = "";
        public String Created = "";

        public DockerImageConfig Config = new DockerImageConfig();

        public static class DockerImageConfig {
            public List<String> Env = new ArrayList<>();
            public List<String> Cmd = new ArrayList<>();
            public String WorkingDir = "";
            /**
             * Entrypoint here is a list, while ContainerAddModel carries it as a single string.
             */
            public List<String> Entrypoint = new ArrayList<>();
        }

        public DockerImageRootFS RootFS = new DockerImageRootFS();

        public static class DockerImageRootFS {
            public String Type = "";
            /**
             * Holds the digests of the image's filesystem layers.
             */
            public List<String> Layers = new ArrayList<>();
        }
    }
}
