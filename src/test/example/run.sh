#!/usr/bin/env bash
# Builds, starts ZooKeeper (the zookeeper jar's server) and the FastDFS stand-in in the background
# on the ports named in amber.properties beside this file, runs Example.java, then stops them.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here/../../.."
zk_port=$(sed -n 's/^app.zk_address=.*://p' "$here/amber.properties")
dfs_port=$(sed -n 's/^tracker_server=.*://p' "$here/amber.properties")

mvn -B -q -Dstyle.color=never -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath
cp="target/classes:$(cat target/example.classpath)"
work=$(mktemp -d)
java -cp "$cp" -Dzookeeper.admin.enableServer=false org.apache.zookeeper.server.ZooKeeperServerMain \
    "$zk_port" "$work/zk" > "$work/zk.log" 2>&1 &
zk=$!
java -cp "$cp" fdfs.FdfsStandInServer "$dfs_port" > "$work/dfs.log" 2>&1 &
dfs=$!
trap 'kill $zk $dfs 2>/dev/null; wait 2>/dev/null; rm -rf "$work"' EXIT
for port in "$zk_port" "$dfs_port"; do
    for _ in $(seq 100); do
        (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.1
    done
done

java -cp "$here:$cp" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn "$here/Example.java"
