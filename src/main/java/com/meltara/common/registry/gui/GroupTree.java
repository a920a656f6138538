package com.meltara.common.registry.gui;

import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryNodeBean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This is the representation of the left hand pane in the registry editor env.
 * Provides traversal through the nodes of configuration and displays the
 * parameters available in each node
 *
 */
public class GroupTree extends JPanel
{
	/**
	 * Keeps the instance of the registry nodes table
	 */
	private MemoryTable nodesTable;

	/**
	 * Keeps the instance of the entries table
	 */
	private MemoryTable entriesTable;

	/**
	 * Constructor
	 */
	public GroupTree( Long pNodeId, RegistryEditorFrameSet pListener )
	{
		// Both tables must be set before constructTree runs, because it queries them.
		this.nodesTable = pListener.getNodesTable();
		this.entriesTable = pListener.getEntriesTable();

		//Set the layout of the panel to borderlayout
		setLayout( new BorderLayout() );

		//Build the tree starting from the root node
		JTree lTree = new JTree( constructTree( null, null, null ) );

		//Adds a tree selection listener to this tree
		lTree.addTreeSelectionListener( pListener );

		JScrollPane lScrollpane = new JScrollPane();

		//Add the tree the scrollpanes viewport
		lScrollpane.getViewport().add( lTree );

		//Place the scroll pane at the centre of the panel
		add( BorderLayout.CENTER, lScrollpane );
	}//End of constructor

	/**
	 * Helper method that constructs a tree at runtime
	 */
	private DefaultMutableTreeNode constructTree( DefaultMutableTreeNode pParentNode, RegistryNodeBean pNodeBean,
		RegistryEntryBean pEntryBean )
	{
		//Create a new node to work on
		DefaultMutableTreeNode lNewNode = null;
		Long lNodeId = null;

		//Check whether the caller is the first one
		if( pParentNode == null )
		{
			// The root holds no bean, and its id 0 is the parent id looked up for the top-level
			// nodes.
			lNewNode = new CustomTreeNode( "root" );
			lNodeId = new Long( 0 );
		}//End of if
		else
		{
			//Get the case with nodebean filled
			if( pNodeBean != null )
			{
				lNewNode = new CustomTreeNode( pNodeBean.getName(), pNodeBean );
				lNodeId = pNodeBean.getId();
				// Attached to the parent before its own children are built, so each subtree grows
				// in place under it.
				pParentNode.add( lNewNode );
			}//End of if

			//Get the case with entrybean filled
			else if( pEntryBean != null )
			{
				lNewNode = new CustomTreeNode( pEntryBean.getName(), pEntryBean );
				// A null id skips the child queries below, so entries always end up as leaves and
				// the recursion stops here.
				lNodeId = null;
				pParentNode.add( lNewNode );
			}//End of if
		}//End of else

		// With a parent but no bean, lNewNode stays null, nothing is attached and null is
		// returned.
		if( lNodeId != null )
		{
			try
			{
				//Following Query will fetch all children of the current
				// node,using this as the parent id
				Vector lChildNodes = nodesTable.selectRow( RegistryNodeBean.f_ParentId, new Long[] { lNodeId } );

				//Compute the number of children got during this find
				int lCount = lChildNodes.size();

				// Child nodes are added before entries, so under each node the sub-nodes come
				// first and then the parameters.
				for( int lPtr = 0; lPtr < lCount; lPtr++ )
				{
					//Call this construct tree recursively until there is any
					// valid children for
					// the given node id
					constructTree( lNewNode, (RegistryNodeBean) lChildNodes.get( lPtr ), null );
				}//End of for

				//Now fetch all entries(parameters) present for the node
				Vector lEntries = entriesTable.selectRow( "RERNId", new Long[] { lNodeId } );

				lCount = lEntries.size();

				for( int lPtr = 0; lPtr < lCount; lPtr++ )
				{
					//Add each entry as a leaf of the current node
					constructTree( lNewNode, null, (RegistryEntryBean) lEntries.get( lPtr ) );
				}//End of for

				return lNewNode;
			}//End of try
			catch( Exception lExp )
			{
				lExp.printStackTrace();
			}//End of catch
		}//End of if

		// Reached for leaves, and also when a query throws, in which case the node keeps only the
		// children added before the failure.
		return lNewNode;

	}//End of helper constructTree

	/**
	 * The main method used for running this test application
	 */
	public static void main( String args[] ) throws Exception
	{
		//Title for the jframe
		JFrame lFrame = new JFrame( "GroupTree" );

		//Set the basic colors
		lFrame.setForeground( Color.black );
		lFrame.setBackground( Color.lightGray );

		//Get the content pane from the frame
		Container lContentPane = lFrame.getContentPane();

		//Add the group tree to the container
		lContentPane.add( new GroupTree( new Long( 0 ), new RegistryEditorFrameSet() ) );

		//Pack the frame and show it ;)
		lFrame.pack();
		lFrame.setVisible( true );

		//Set the default close operation for this testapp
		lFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

	}//End of main

}//End of class
