package com.hg.swing;

import javax.swing.JComboBox;

/**
 * 下拉选择框
 */
public class ComboBox extends JComboBox {
}
