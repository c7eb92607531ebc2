/*
 * What an application does with this library: reads a file in local mode, starts, then reads and
 * listens to the file in remote mode. Publishing the file as the configuration console would (DFS
 * upload, ZooKeeper nodes through Curator) is the host's part, done here too. run.sh beside it
 * starts ZooKeeper and the FastDFS stand-in and runs this file.
 */
import com.ai.aif.amber.core.AmberListener;
import com.ai.aif.amber.core.GetFilesPathValue;
import com.ai.aif.amber.core.PathCreator;
import com.ai.aif.amber.dfs.DfsFactory;
import com.ai.aif.amber.util.SysConfig;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class Example {

    public static void main(String[] args) throws Exception {
        GetFilesPathValue files = GetFilesPathValue.getInstance();
        System.out.println("read locally:  " + files.getPropertiesConfig("example.properties"));

        AmberListener.start();
        System.out.println("remote mode:   " + SysConfig.isRemote());

        CuratorFramework console = CuratorFrameworkFactory.newClient(SysConfig.ZK_ADDRESS, new RetryOneTime(500));
        console.start();
        publish(console, "relationinfo", "[{\"path\":\"example.properties\",\"m_id\":\"" + SysConfig.APP_MID
                + "\",\"dist_path\":\"example-node\"}]");
        publish(console, "example-node", DfsFactory.getInstance().doUpload("greeting=hello from DFS", "example.properties"));
        System.out.println("read remotely: " + files.getPropertiesConfig("example.properties"));

        BlockingQueue<String> reloads = new LinkedBlockingQueue<String>();
        AmberListener.getLoader().addListener(PathCreator.getConfigPath(),
                ins -> reloads.add(IOUtils.toString(ins, "utf-8")), "example.properties");
        publish(console, "example-node", DfsFactory.getInstance().doUpload("greeting=version 2", "example.properties"));
        String reloaded = reloads.poll(10, TimeUnit.SECONDS);
        System.out.println("listener got:  " + reloaded);

        AmberListener.getLoader().removeAllListener();
        console.close();
        System.exit(reloaded == null ? 1 : 0);
    }

    /**
     * Writes the node under the application's config path: a 14-character version, then the value.
     */
    private static void publish(CuratorFramework console, String node, String value) throws Exception {
        String path = PathCreator.getConfigPath() + node;
        byte[] data = (new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + value).getBytes(StandardCharsets.UTF_8);
        if (console.checkExists().forPath(path) == null) {
            console.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            console.setData().forPath(path, data);
        }
    }
}
