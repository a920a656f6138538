package com.meltara.common.registry.gui;

import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryNodeBean;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class extends the default behaviour of a jtree's node.
 * We wish to maintain a registry bean along with the normal tree node.
 */
public class CustomTreeNode extends DefaultMutableTreeNode
{
	/**
	 * Keeps the registry node or entry bean held by this tree node
	 */
	private RegistryNodeBean nodeBean;
	/**
	 * Constructors set at most one of nodeBean and entryBean; the setters can set both, and then
	 * both is-methods return true.
	 */
	private RegistryEntryBean entryBean;

	/**
	 * Creates a node with the given name
	 *
	 * @param pName
	 */
	public CustomTreeNode( String pName )
	{
		super( pName );
		// A node built from a name alone holds no bean, so isRegistryNode and isRegistryEntry both
		// return false for it.
		this.nodeBean = null;
		this.entryBean = null;
	}//End of method

	/**
	 * Constructor
	 */
	public CustomTreeNode( String pName, RegistryNodeBean pNodeBean )
	{
		super( pName );
		this.nodeBean = pNodeBean;
		this.entryBean = null;
	}//End of method

	/**
	 * Constructor
	 */
	public CustomTreeNode( String pName, RegistryEntryBean pEntryBean )
	{
		super( pName );
		this.nodeBean = null;
		this.entryBean = pEntryBean;
	}//End of method

	/**
	 * Returns the Entrybean contained in this node
	 *
	 * @return RegistryEntryBean
	 */
	public RegistryEntryBean getEntryBean()
	{
		return entryBean;
	}//End of method

	/**
	 * Sets the Entrybean contained in this node
	 */
	public void setEntryBean( RegistryEntryBean pEntryBean )
	{
		this.entryBean = pEntryBean;
	}//End of method

	/**
	 * Returns the Nodebean contained in this node
	 *
	 * @return RegistryNodeBean
	 */
	public RegistryNodeBean getNodeBean()
	{
		return nodeBean;
	}//End of method

	/**
	 * Sets the Nodebean contained in this node
	 */
	public void setNodeBean( RegistryNodeBean pNodeBean )
	{
		this.nodeBean = pNodeBean;
	}//End of method

	/**
	 * Indicates whether the node belongs to a RegistryNodeBean or not
	 */
	public boolean isRegistryNode()
	{
		// Only the presence of nodeBean counts here; entryBean is not checked.
		if( nodeBean != null )
		{
			return true;
		}//End of if
		return false;
	}//End of method

	/**
	 * Indicates whether the node belongs to a RegistryEntryBean or not
	 */
	public boolean isRegistryEntry()
	{
		if( entryBean != null )
		{
			return true;
		}//End of if
		return false;
	}//End of method

}//End of class
