/*
 * Builds nodes lazily from their payloads and searches by expanding Path objects wave by wave from
 * the start node. The search stops only when every path has reached a node without outbound edges.
 * After each wave, copies of the paths ending at the target are collected, then sorted by edge
 * count so that the shortest wins. Because expansion runs until every branch dies out, any cycle
 * reachable from the start throws CycleFoundException, even when it lies off the route to the
 * target.
 */
package ru.pelraro.mailbox.content.migration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Directed graph with payloads on nodes and edges. findPath returns the edge payloads
 * of the shortest path between two nodes.
 */
public class DirectedAcyclicGraph<N, E> {

    /**
     * Hashtable rejects null keys and values, so a null node payload throws NullPointerException.
     */
    private final Map<N, Node> mNodes = new Hashtable<N, Node>();

    /**
     * Returns the node already registered for a payload, or creates and registers one. Because
     * findPath also calls this, querying unknown payloads adds isolated nodes to the graph.
     */
    private Node obtainNode(N nodePayload) {
        Node node = mNodes.get(nodePayload);
        if (node == null) {
            node = new Node(nodePayload);
            mNodes.put(nodePayload, node);
        }
        return node;
    }

    /**
     * Duplicate edges between the same nodes are kept separately, and each one spawns its own
     * path.
     */
    public void addEdge(N startPayload, N endPayload, E edgePayload) {
        Node start = obtainNode(startPayload);
        Node end = obtainNode(endPayload);
        Edge edge = new Edge(edgePayload, end);
        start.mOutboundEdges.add(edge);
    }

    public List<E> findPath(N startPayload, N endPayload) {
        Node start = obtainNode(startPayload);
        Node end = obtainNode(endPayload);
        List<Path> currentWave = Arrays.asList(new Path(start));
        List<Path> finishedPaths = new ArrayList<Path>();
        // With edges A to B (x), B to C (y) and A to C (z), findPath(A, C) works like this: wave 1
        // holds paths [x] and [z], and [z] is collected; wave 2 holds [x, y], which is collected;
        // wave 3 is empty and the loop stops. Sorting then yields [z].
        while(!currentWave.isEmpty()) {
            currentWave = performNextWave(currentWave);
            finishedPaths.addAll(cloneFinishedPaths(end, currentWave));
        }
        return createPath(start, end, finishedPaths);
    }

    private List<E> createPath(Node start, Node end, List<Path> finishedPaths) {
        // This check runs after the search, so even when start equals end, a reachable cycle still
        // throws.
        if (start == end) {
            return Collections.emptyList();
        } else {
            checkPathFound(start, end, finishedPaths);
            // Collections.sort is stable, and equally long paths finish in the same wave, so ties
            // go to the path built from the edges added first.
            Collections.sort(finishedPaths);
            return finishedPaths.get(0).getEdgesPayloadList();
        }
    }

    private void checkPathFound(Node start, Node end, List<Path> finishedPaths) {
        if (finishedPaths.isEmpty()) {
            throw new PathNotFoundException(String.format(
                    "Cannot find path between %s and %s. Nodes are probably disconnected or connected in reverse order.",
                    start, end));
        }
    }

    private List<Path> performNextWave(List<Path> paths) {
        List<Path> resultPaths = new ArrayList<Path>();
        for (Path path : paths) {
            resultPaths.addAll(path.stepNext());
        }
        return resultPaths;
    }

    private List<Path> cloneFinishedPaths(Node end, List<Path> currentWave) {
        List<Path> finishedPaths = new LinkedList<Path>();
        for (Path p : currentWave) {
            if (p.isFinishedAt(end)) {
                // A copy is taken because the live path keeps being mutated in later waves once
                // the end node has outbound edges.
                finishedPaths.add(new Path(p));
            }
        }
        return finishedPaths;
    }

    class Node {
        private final List<Edge> mOutboundEdges = new ArrayList<Edge>();
        private final N mPayload;

        private Node(N payload) {
            this.mPayload = payload;
        }

        @Override
        public String toString() {
            return mPayload.toString();
        }
    }

    class Edge {
        private final E mPayload;
        private final Node mEndNode;

        private Edge(E payload, Node endNode) {
            this.mPayload = payload;
            this.mEndNode = endNode;
        }

        @Override
        public String toString() {
            return mPayload + " to " + mEndNode;
        }
    }

    class Path implements Comparable<Path> {

        private final LinkedList<E> mEdges = new LinkedList<E>();
        private final LinkedHashSet<Node> mVisitedNodes = new LinkedHashSet<Node>();
        private Node mFinishNode;

        public Path(Node start) {
            mVisitedNodes.addAll(Arrays.asList(start));
            this.mFinishNode = start;
        }

        public Path(Path path) {
            mEdges.addAll(path.mEdges);
            mVisitedNodes.addAll(path.mVisitedNodes);
            mFinishNode = path.mFinishNode;
        }

        @Override
        public int compareTo(@NotNull Path another) {
            // Orders by edge count only, so two different paths of equal length compare as 0,
            // while equals compares their full payload lists.
            return mEdges.size() - another.mEdges.size();
        }

        public List<Path> stepNext() {
            List<Path> newPaths;
            // A path at a node without outbound edges yields no successors and drops out of the
            // next wave.
            if (mFinishNode.mOutboundEdges.isEmpty()) {
                newPaths = Collections.emptyList();
            } else {
                newPaths = new ArrayList<Path>(mFinishNode.mOutboundEdges.size());
                // The copies are made before any doStep, so each one starts from the same state;
                // this path itself is reused for the first edge.
                newPaths.add(this);
                for (int i = 1; i < mFinishNode.mOutboundEdges.size(); i++) {
                    newPaths.add(new Path(this));
                }

                Iterator<Path> pathIterator = newPaths.iterator();
                for (Edge edge : mFinishNode.mOutboundEdges) {
                    pathIterator.next().doStep(edge);
                }
            }
            return newPaths;
        }

        private void doStep(Edge edge) {
            checkNotACycle(edge.mEndNode);
            mEdges.add(edge.mPayload);
            mVisitedNodes.add(edge.mEndNode);
            mFinishNode = edge.mEndNode;
        }

        private void checkNotACycle(Node endNode) {
            if(mVisitedNodes.contains(endNode)) {
                List<Node> cycleNodes = new ArrayList<Node>(mVisitedNodes);
                // The message lists the nodes from the first visit of the repeated node onward, in
                // LinkedHashSet insertion order. For example, visited A, B, C stepping back to B
                // reports [B, C].
                cycleNodes = cycleNodes.subList(cycleNodes.indexOf(endNode), cycleNodes.size());
                throw new CycleFoundException("There is a cycle between nodes " +
                        cycleNodes);
            }
        }

        public List<E> getEdgesPayloadList() {
            // Returns a read-only view of the live list rather than a copy.
            return Collections.unmodifiableList(mEdges);
        }

        public boolean isFinishedAt(Node node) {
            return mFinishNode == node;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Path path = (Path) o;

            if (mEdges != null ? !mEdges.equals(path.mEdges) : path.mEdges != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return mEdges != null ? mEdges.hashCode() : 0;
        }
    }

    public static class PathNotFoundException extends RuntimeException {
        public PathNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

    public static class CycleFoundException extends RuntimeException {
        public CycleFoundException(String detailMessage) {
            super(detailMessage);
        }
    }

}
