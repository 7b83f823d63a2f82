/*
 * Paints an Aqua-like look for a TabbedComponentPanel: glossy gradient tabs with outlines and
 * dotted focus rectangles, a ">>" more button, and a five-line colored band under the content
 * area. paintTab fills the tab outline into one of two cached offscreen images, one for selected
 * and one for unselected tabs, then copies the tab-sized corner of that image. The gradient paints
 * are cached in a static table keyed by their colors and height. getMainPanelInsets reserves
 * band.length pixels at the bottom when tabs exist, and paintMainBorder draws the band lines into
 * that space.
 */
package com.t4l.swing.tabs;

import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TabbedComponentPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class AquaTabbedComponentPanelUI extends TabbedComponentPanelUI {
    
    int height = 18;

    /**
     * The two text boxes differ only in color: dark gray for the normal state and black for the
     * selected state.
     */
    SimpleTextBox moreButtonText = new SimpleTextBox("Arial", 12f, ">>", Color.darkGray, true);
    SimpleTextBox selectedMoreButtonText = new SimpleTextBox("Arial", 12f, ">>", Color.black, true);

    /**
     * Text is measured with this fixed identity-transform context, with antialiasing and
     * fractional metrics on, so the button size does not depend on any Graphics.
     */
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

    /**
     * Also sets both text boxes' bounds as a side effect, and paintMoreButton relies on that
     * before drawing. Example: text 14 wide and 12 high gives width 18, so the result is (19+4+4)
     * by 13, which is 27×13.
     */
    public Dimension getMoreButtonSize() { 
        float width = selectedMoreButtonText.getWidth(frc, 999f) + 4f;
        float height = selectedMoreButtonText.getHeight(frc);
        selectedMoreButtonText.setBounds(new Rectangle2D.Float(0, 0, width, height));
        moreButtonText.setBounds(new Rectangle2D.Float(0, 0, width, height));
        return new Dimension((int)(1 + width) + moreButtonInsets.left + moreButtonInsets.right, (int)(1 + height) + moreButtonInsets.top + moreButtonInsets.bottom); 
    }

    Insets moreButtonInsets = new Insets(0, 4, 0, 4);
    
    /**
     * Right-aligns the text in buttonRect and centers it vertically. With a rect 40 wide and a
     * size 27 wide, x = 40−27+4 = 17. The focus rectangle uses the text's color and extends 2
     * pixels left and 4 below the drawn text bounds.
     */
    public void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus, Rectangle buttonRect) {
        Graphics2D g2 = (Graphics2D)g;   
        g2.setColor(getBackground(t));
        g2.fillRect(0, 0, buttonRect.width, buttonRect.height);
        Dimension d = getMoreButtonSize();
        g2.translate(buttonRect.width - d.width + moreButtonInsets.left, buttonRect.height / 2 - d.height / 2);
        Rectangle2D r;
        Color color;
        if (isSelected) {
            r = selectedMoreButtonText.draw(g2, false, false);
            color = selectedMoreButtonText.getColor();
        } else {
            r = moreButtonText.draw(g2, false, false);
            color = moreButtonText.getColor();
        }
        if (hasFocus) {
            g2.setColor(color);
            g2.setStroke(dottedStroke);
            g2.drawRect(-2, 0, (int)r.getWidth() + 2, (int)r.getHeight() + 4);
        }
    }

    /**
     * The fill paints are assigned in paintTab only when a cached background image is rebuilt.
     */
    Paint selectedFill, inactiveFill;
    Paint selectedFrame, inactiveFrame;

    public AquaTabbedComponentPanelUI() {
        selectedFrame = new Color(30, 93, 178); // dark blue
        inactiveFrame = new Color(140, 140, 140); // grey 
    }
    
    static Hashtable<String, Paint> macFillTable = new Hashtable<String, Paint>();
    /**
     * The key is built from the colors' string forms and the height, so equal arguments share one
     * paint. The gradient runs from a 0.8 white blend to a 0.5 white blend over the top tenth,
     * stays flat to the middle, steps to the theme color at 0.51, then fades to accent at the
     * bottom.
     */
    public static Paint getMacFill(Color theme, Color accent, float height) {      
        String key = theme + " " + accent + " " + height;
        Paint p = macFillTable.get(key);
        if (p == null) {
            Color upper = MiscAWT.blendColors(theme, Color.white, 0.8f);
            Color middle = MiscAWT.blendColors(theme, Color.white, 0.5f);
            float[] f = { 0f, 0.1f, 0.5f, 0.51f, 1f };
            Color[] c = { upper, middle, middle, theme, accent };
            p = new LinearGradientPaint(0, 0, 0, height, f, c);
            macFillTable.put(key, p);
        }
        return p;
    }

    /**
     * Uses the first non-null background found on the component or its ancestors, falling back to
     * the UIManager "Panel.background" color.
     */
    private Color getBackground(Component c) {
        Color bkgnd = null;
        while (bkgnd == null && c != null) {
            bkgnd = c.getBackground();  
            if (c instanceof Container) {
                c = ((Container)c).getParent();
            } else {
                c = null;
            }         
        }
        if (bkgnd == null) {
            bkgnd = UIManager.getColor("Panel.background");
        }        
        return bkgnd;
    }
    
    BasicStroke plainStroke = new BasicStroke(1f);
    /**
     * One-pixel dashes alternating with one-pixel gaps; used for all focus rectangles.
     */
    BasicStroke dottedStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 10f, new float[] { 1f, 1f }, 0f);

    /**
     * Each cache is at least as large as the tab that last triggered a rebuild. Before replacement
     * it is handed back with ImageUtilities.checkinImage.
     */
    BufferedImage activeBackground = null;
    BufferedImage inactiveBackground = null;

    public void paintTab(Graphics g, JTab tab, TabbedComponentPanel t) {
        Graphics2D g2 = (Graphics2D)g;
        // Antialiasing is turned off so the polygon outline lands on whole pixels.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        
        Color bkgnd = getBackground(tab);  
        g2.setPaint(bkgnd);
        g2.fillRect(0, 0, tab.getWidth(), tab.getHeight());
        
        Shape tabShape = getTabShape(tab.getWidth(), tab.getHeight());
        // The shape always starts at the origin, so tx and ty are 0 here.
        int tx = tabShape.getBounds().x;
        int ty = tabShape.getBounds().y;
        int tw = tab.getWidth();
        int th = tab.getHeight();

        BufferedImage bgImage = null;
        if (tab.isSelected()) {                                
            // The cache is rebuilt only when it is missing or smaller than this tab. A larger
            // image is reused, and drawImage crops it to tw×th.
            if (activeBackground == null || activeBackground.getWidth() < tw || activeBackground.getHeight() < th) {
                long s = System.currentTimeMillis();
                if (activeBackground != null) {
                    ImageUtilities.checkinImage(activeBackground);
                }
                activeBackground = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g3 = (Graphics2D)activeBackground.createGraphics();
                // Falls back to a fixed light blue when the look and feel has no "accentLight"
                // color.
                Color c = UIManager.getColor("accentLight");
                if (c == null) {
                    c = new Color(144, 182, 225);
                }
                selectedFill = getMacFill(c, new Color(194, 238, 252), tab.getHeight());                    
                g3.setPaint(selectedFill);
                g3.fill(tabShape);
                g3.dispose();

                if (Debugger.isDebugging()) {
                    System.err.println("AquaTabbedComponentPanelUI activeBackground: " + (System.currentTimeMillis() - s));
                }
            }
            bgImage = activeBackground;                             
        } else {
            if (inactiveBackground == null || inactiveBackground.getWidth() < tw || inactiveBackground.getHeight() < th) {
                long s = System.currentTimeMillis();
				if (inactiveBackground != null) {
					ImageUtilities.checkinImage(inactiveBackground);
				}
                inactiveBackground = ImageUtilities.checkoutImage(tw, th, BufferedImage.TYPE_INT_ARGB, true);
                Graphics2D g3 = (Graphics2D)inactiveBackground.createGraphics();                
                Color c = UIManager.getColor("inactiveCaption");
                c = new Color(221, 221, 221);
                inactiveFill = getMacFill(c, Color.white, tab.getHeight()); 
                g3.setPaint(inactiveFill);
                g3.fill(tabShape);
                g3.dispose();
                 
                if (Debugger.isDebugging()) {
                    System.err.println("AquaTabbedComponentPanelUI activeBackground: " + (System.currentTimeMillis() - s));
                }
            }
            bgImage = inactiveBackground; 
        }
        // Copies the source region (0,0)–(tw,th) of the cache one-to-one onto the tab.
        g2.drawImage(bgImage, 
                tx, ty, tx + tw, ty + th,
                0, 0, tw, th, 
                null);
                
        if (tab.isSelected()) {
            g2.setPaint(selectedFrame);            
        } else {
            g2.setPaint(inactiveFrame);
        }
        g2.setStroke(plainStroke);
        g2.draw(tabShape);              
        
        // The focus rectangle is inset 2 pixels. For unselected tabs it starts one pixel lower and
        // ends at the same bottom.
        if (tab.hasFocus()) {
            g2.setStroke(dottedStroke);
            if (tab.isSelected()) {
                g2.drawRect(2, 2, tab.getWidth() - 5, tab.getHeight() - 5);
            } else {
                g2.drawRect(2, 3, tab.getWidth() - 5, tab.getHeight() - 6);
            }
        }
        
        // Unselected tabs get a top line in the last band color, continuing the line
        // paintTabRowBackground draws along the tab row.
        if (!tab.isSelected()) { 
            g2.setStroke(plainStroke);
            g.setColor(band[band.length - 1]);
            g.drawLine(0, 0, tab.getWidth() - 1, 0);
        }                        
    }

    /**
     * The outline is open at the top, with 2-pixel chamfered bottom corners. For 20×18 the points
     * are (0,0), (0,15), (2,17), (17,17), (19,15) and (19,0).
     */
    protected Shape getTabShape(int tabWidth, int tabHeight) {
        Polygon p = new Polygon();
        p.addPoint(0, 0);
        p.addPoint(0, tabHeight - 3);
        p.addPoint(2, tabHeight - 1);
        p.addPoint(tabWidth - 3, tabHeight - 1);
        p.addPoint(tabWidth - 1, tabHeight - 3);
        p.addPoint(tabWidth - 1, 0);
        return p;
    }

    public Insets getTabInsets(TabbedComponentPanel t) {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * The bottom inset equals band.length (5) so the band lines fit under the content.
     */
    public Insets getMainPanelInsets(TabbedComponentPanel t) {
        if (t.getTabCount() > 0) {
            return new Insets(5, 5, band.length, 5);        
        } else {
            return new Insets(5, 5, 5, 5);        
        }
    }
    /**
     * Drawn top to bottom, one line per color, directly below the content rectangle.
     */
    Color[] band = new Color[] {
        new Color(163, 220, 255),
        new Color(128, 189, 255),
        new Color(95, 163, 231),
        new Color(175, 206, 238),
        new Color(0, 86, 189)
    };
    
    /**
     * Draws a light gray outer frame and a gray inner frame, both stretched down by the band
     * height when tabs exist. The band lines appear only with two or more tabs, or with a single
     * tab when showsOnlyOneTab is true. Line i sits at r.y + r.height + i + 1.
     */
    public void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t) { 
        int bandCount = band.length;
        if (t.getTabCount() == 0) bandCount = 0;
        
        g.setColor(Color.lightGray);
        g.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 1 + bandCount);
        g.setColor(Color.gray);     
        g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1 + bandCount);
        if (t.getTabCount() > 0 && (t.getTabCount() != 1 || t.showsOnlyOneTab())) {            
            for (int i = 0; i < band.length; i++) {
                g.setColor(band[i]);
                g.drawLine(r.x, r.y + r.height + i + 1, r.x + r.width - 1, r.y + r.height + i + 1);
            }
        }
    }
    
    /**
     * Fills the tab row and draws its top line in the last band color, inset 5 pixels on each side
     * to match the main panel insets. Adding 0.99 rounds a fractional width up.
     */
    public void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r) {
        g.setColor(getBackground(t));
        g.fillRect(0, 0, (int)r.getWidth() + 1, (int)r.getHeight() + 1); 
        g.setColor(band[band.length - 1]);
        g.drawLine(5, 0, (int)(r.getWidth() + 0.99) - 5, 0);
    }

    public void paintBackground(Graphics g, TabbedComponentPanel t) {
        g.setColor(getBackground(t));
        g.fillRect(0, 0, t.getWidth(), t.getHeight());
    }

}
