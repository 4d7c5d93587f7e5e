/*
 * Builds, once and lazily, a task dependency graph over the annual calculation engines returned by
 * CalcSummery, with each engine a node named by its simple class name. The constructor first
 * merges every engine's declared dependencies. It then creates one NodeTask per engine with those
 * dependencies and passes all nodes to TaskGraph, which answers topological-order and acyclicity
 * queries.
 */
package kd.taxc.tccit.business.graph;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

public class BuilderYearEngineGraphService {
    private Map<String, NodeTask> nodeTaskMap = Maps.newConcurrentMap();
    private static BuilderYearEngineGraphService instance = null;
    private TaskGraph taskGraph = new TaskGraph();
    private CalcSummery calcSummery = new CalcSummery();

    /**
     * Field initialisers run before this body, so calcSummery and taskGraph already exist when the
     * graph is built.
     */
    private BuilderYearEngineGraphService() {
        Map<String, List<String>> allDependentOn = getAllDependentOn();
        buildGraph(allDependentOn);
    }

    public TaskGraph getTaskGraph() {
        return taskGraph;
    }


    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static BuilderYearEngineGraphService getInstance() {
        if (instance == null) {
            instance = new BuilderYearEngineGraphService();
        }
        return instance;
    }

    public final Map<String, List<String>> getAllDependentOn() {
        Map<String, List<String>> map = new HashMap<>(16);
        //年度申报添加到Summery
        List<IEngine> engines = calcSummery.getEngines();
        for (IEngine engine : engines) {
            // Each engine must be an AbstractEngine or the cast fails. putAll lets a later
            // engine's entry replace an earlier one with the same key.
            Map<String, List<String>> dependents = ((AbstractEngine) engine).getNodeDependentOn();
            map.putAll(dependents);
        }
        return map;
    }

    public final void buildGraph(Map<String, List<String>> allDependendOn) {
        List<IEngine> engines = calcSummery.getEngines();
        for (IEngine engine : engines) {
            String pluginName = engine.getClass().getSimpleName();
            List<String> dependent = allDependendOn.get(pluginName);
            // An engine with no dependency entry still becomes a node, just without edges.
            if (dependent == null) {
                NodeTask nodeTask = new NodeTask(pluginName);
                nodeTaskMap.put(pluginName, nodeTask);
                continue;
            }
            NodeTask nodeTask = new NodeTask(pluginName);
            dependent.stream().forEach(s -> nodeTask.addDependence(s));
            nodeTaskMap.put(pluginName, nodeTask);
        }
        //填充点和边信息
        taskGraph.parseNodeTasksToGraph(nodeTaskMap);
    }

    public List<String> getTopologicallys(String nodeId) {
        //获取拓扑排序
        return taskGraph.getTopologicallys(nodeTaskMap.get(nodeId));
    }

    /**
     * 判断有向图是否有向无环图
     *
     * @return
     */
    public boolean isDAGraph() {
        return taskGraph.isDAGraph();
    }

    /**
     * 打印所有依赖节点
     */
    public void printAllDependentOn() {
        taskGraph.printAllDependentOn();
    }

    public Map<String, IEngine> getYearEnginePluginMapper() {
        List<IEngine> engines = calcSummery.getEngines();
        // If two engines share a simple class name, the merge function keeps the first one.
        Map<String, IEngine> pluginMapping = engines.stream().collect(Collectors.toMap(s -> s.getClass().getSimpleName(), s -> s, (a, b) -> a));
        return pluginMapping;
    }


}
