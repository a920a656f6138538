/*
 * Panel that paints a fixed image at its top-left corner. It scales the image to the given width
 * and height when both are non-negative, otherwise it draws the image at its natural size.
 */
package com.meltara.common.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class ImagePanel extends JPanel 
{
    private Image image;
    /**
     * A value of -1 means natural size, which paintComponent chooses when either dimension is
     * negative.
     */
    private int width = -1;
    private int height = -1;
    
    public ImagePanel(Image pImage, int pWidth, int pHeight) 
    {
        super();
        this.image = pImage;
        this.width = pWidth;
        this.height = pHeight;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics pGraphics) 
    {
        // super.paintComponent is not called, so only the image is drawn, with no background fill.
        if(image != null) {
            if(width >= 0 && height >= 0) {
                pGraphics.drawImage(image, 0, 0, width, height, this);
            } else {
                pGraphics.drawImage(image, 0, 0, this);
            }
        }
    }
}
