/* Stand-in of the DorviTor kernel (no registry serves it): only what the HTTP modules call. */
package org.dorvitor.layer0.representation;

/**
 * A node of a tree under an unnamed root. Paths: "/a/b" from the root, "a/b" from this node, "*"
 * any child.
 */
public interface IHDSNode
{
	String getName();
	Object getValue();
	IHDSNode[] getChildren();
	IHDSNodeList getNodes(String aPath);
	IHDSNode getFirstNode(String aPath);
	Object getFirstValue(String aPath);
}
