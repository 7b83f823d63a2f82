/*
 * Adds an inspector row with a label and an edit button that opens a detail subpanel for the
 * selected animation. The subpanel shows the duration and edits the start delay, the rate
 * multiplier and looping through the inherited getters and setters. updateComponents refreshes the
 * subpanel only when the selection array differs from the last one it saw. Inside the subpanel an
 * adjusting counter keeps widget updates made by code from being sent back as edits. The rate
 * slider runs from 0 to 100 and is mapped to a multiplier through a piecewise function.
 */
package com.t4l.editor.gui;

import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FrameBasedAnimationEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSlider;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.function.Function;
import com.t4l.math.function.PiecewiseFunction;
import com.t4l.math.function.PolynomialFunction;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A frame-based animation editor.
 */
public class BasicFrameBasedAnimationEditor extends FrameBasedAnimationEditor
{
    /**
     * Read once per instance from the roaming preferences. It is false when no roaming preferences
     * exist or the key is absent.
     */
    private boolean supportNegativeDelays = 
        PreferenceManager.roaming != null && 
        PreferenceManager.roaming.getBoolean("AnimationOptions.supportNegativeDelay", false);
    
    private DetailedPanel detailedPanel = new DetailedPanel();
    private LocalizedButton editButton = new LocalizedButton("BasicFrameBasedAnimationEditor.editButton");
    private LocalizedLabel label = new LocalizedLabel("BasicFrameBasedAnimationEditor.label");
    
    /**
     * @param appFrame The frame in which this editor works.
     */
    public BasicFrameBasedAnimationEditor(ApplicationFrame<?> appFrame)
    {
        super(appFrame);
        editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The subpanel is refreshed before it is shown, because updateComponents skips the
                // refresh when the selection has not changed, even if the animation values have.
                detailedPanel.updateComponents();
                showSubpanel(detailedPanel, "BasicFrameBasedAnimationEditor.subpanel.label");
            }
        });
    }

    /**
     * Starts as null, so the first call with a non-null selection always refreshes the subpanel.
     */
    private DocumentNode[] previousSelection = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateComponents()
    {
        // Arrays.equals compares element by element, so the same nodes in a different order count
        // as a change. Two null selections count as equal.
        if (!Arrays.equals(previousSelection, getSelection()))
        {
            previousSelection = getSelection();
            detailedPanel.updateComponents();
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent[][] getComponents()
    {
        return new JComponent[][] {
                new JComponent[] {label, editButton}
        };
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addToInspector(InspectorLayout layout)
    {
        layout.addRow(label, null, false, editButton);
        return true;
    }

    
    private class DetailedPanel extends JPanel
    {
        LocalizedSlider slider = new LocalizedSlider("BasicFrameBasedAnimationEditor.rateMultiplier.sliderTip");
        LocalizedLabel durationLabel = new LocalizedLabel("BasicFrameBasedAnimationEditor.durationLabel");
        LocalizedLabel rateLabel = new LocalizedLabel("BasicFrameBasedAnimationEditor.rateLabel");
        LocalizedLabel duration = new LocalizedLabel("");
        LocalizedCheckBox looping = new LocalizedCheckBox("BasicFrameBasedAnimationEditor.loopingCheckbox");
        LocalizedLabel delayLabel = new LocalizedLabel("BasicFrameBasedAnimationEditor.delayLabel");
        /**
         * Starts at 0 with a range of 0 to 1000 in steps of 1, so this spinner cannot enter a
         * negative delay.
         */
        SpinnerNumberModel delaySpinnerModel = new SpinnerNumberModel(0.0, 0.0, 1000.0, 1.0);
        LocalizedSpinner delaySpinner = new LocalizedSpinner(delaySpinnerModel, "BasicFrameBasedAnimationEditor.delayTip");
        LocalizedLabel delayDescriptor = new LocalizedLabel(new LocalizedString.Basic("BasicFrameBasedAnimationEditor.formattedTime", new String[] {""}));
        JPanel delayPanel = new JPanel(new GridBagLayout());
        /**
         * Gives at least one and at most two decimals. For example, 3 becomes "3.0" and 2.456
         * becomes "2.46".
         */
        DecimalFormat numberFormatter = new DecimalFormat("0.0#");
        
        /**
         * A counter rather than a flag. It is above zero while updateComponents writes the
         * widgets, and both listeners return early during that time.
         */
        private int adjusting = 0;
        
        /**
         * Two pieces joined at slider position 50, fitted to the point pairs (0, 0.25)–(50, 1) and
         * (50, 1)–(100, 4). Position 50 therefore gives a multiplier of 1, and the two ends give
         * 0.25 and 4.
         */
        PiecewiseFunction rateFunction = new PiecewiseFunction(new Function[] {
                    PolynomialFunction.createFit(0, 0.25, 50, 1),
                    PolynomialFunction.createFit(50, 1, 100, 4)
                }, new double[] {50});
                
        DetailedPanel()
        {
            looping.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (adjusting > 0)
                        return;
                    
                    try
                    {
                        // If the animation is locked, the exception is only printed, and the
                        // checkbox keeps the state the user clicked.
                        setLooping(looping.isSelected());
                    }
                    catch (LockedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
            
            ChangeListener changeListener = new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    if (adjusting > 0)
                        return;
                    
                    try
                    {
                        if (e.getSource() == slider)
                        {
                            // The slider's integer position is passed through the rate function,
                            // so position 50 sends a multiplier of 1.0.
                            float v = (float) rateFunction.evaluate(slider.getValue());
                            setRateMultiplier(v, eventKey);
                        }
                        else if (e.getSource() == delaySpinner)
                        {
                            setPlaybackDelay(((Number) delaySpinner.getValue()).floatValue(), eventKey);
                        }
                    }
                    catch (LockedException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };
            
            delaySpinner.addChangeListener(changeListener);
            slider.addChangeListener(changeListener);
            
            slider.setPaintLabels(true);
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(0, 0, 0, 4);
            delayPanel.add(delaySpinner, c);
            
            c.gridx++;
            delayPanel.add(delayDescriptor, c);
            
            JPanel fluff = new JPanel();
            fluff.setOpaque(false);
            c.gridx++;
            c.weightx = 1;
            delayPanel.add(fluff, c);
            
            delayPanel.setOpaque(false);
            
            Dictionary<Number, JComponent> labelTable = new Hashtable<Number, JComponent>();
            // Labels go at positions 0, 50 and 100 only. The value is the multiplier times 100, so
            // the fit points above give "25%", "100%" and "400%".
            for (int a = 0; a <= 100; a+=50)
            {
                int v = (int) (rateFunction.evaluate(a) * 100);
                labelTable.put(a, new JLabel(v + "%"));
            }
            slider.setLabelTable(labelTable);
                        
            // Both widgets get the same inherited listeners, which are installed after this
            // panel's own change listener.
            installListeners(
                    slider,
                    EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY)
                    );
            installListeners(
                    delaySpinner,
                    EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING, Editor.ComponentListenerType.EVENT_KEY)
                    );
            
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(durationLabel, duration, true);
            layout.addRow(delayLabel, delayPanel, true);
            layout.addRow(rateLabel, slider, true);
            layout.addRow(null, looping, false);
            
            setOpaque(false);
        }
        
        /**
         * Update the state of widgets in this panel.
         */
        public void updateComponents()
        {
            // Guards against re-entry if a widget change fires while the panel is already
            // refreshing.
            if (adjusting > 0)
                return;
            
            adjusting++;
            try
            {
                Boolean loopingValue = getLooping();
                looping.setEnabled(loopingValue != null);
                // A null looping value disables the checkbox and shows it unchecked.
                looping.setSelected(loopingValue != null && loopingValue);
                
                Float rateMultiplier = getRateMultiplier();           
                // When there is no multiplier, 1.0 is inverted instead, which places the disabled
                // slider at 50. The first inverse solution is rounded to the nearest integer by
                // adding 0.5. If there is no solution, the slider falls back to 50.
                double[] sliderValues = rateFunction.evaluateInverse(rateMultiplier == null ? 1.0 : rateMultiplier.floatValue());
                slider.setEnabled(rateMultiplier != null);
                slider.setValue(sliderValues.length > 0 ? (int) (sliderValues[0] + 0.5) : 50);

                double modifiedDurationValue = BasicFrameBasedAnimationEditor.this.getDuration(true);
                duration.setText(new LocalizedString.Basic("BasicFrameBasedAnimationEditor.formattedTime", new String[] {
                            numberFormatter.format(modifiedDurationValue)
                    }));
                
                Float delay = getPlaybackDelay();
                delaySpinner.setEnabled(delay != null);
                // A null delay disables the spinner but leaves its last value in place.
                if (delay != null)
                    delaySpinner.setValue(delay.doubleValue());
            }
            finally
            {
                // The decrement sits in finally so that a getter throwing cannot leave the counter
                // raised, which would mute both listeners for good.
                adjusting--;
            }
        }
    }
}
