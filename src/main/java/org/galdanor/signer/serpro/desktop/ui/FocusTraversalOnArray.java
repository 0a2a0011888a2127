package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Política de foco (Tab e Shift+Tab) que percorre os componentes na ordem de um vetor, voltando ao
 * início depois do último. Componentes invisíveis, desabilitados ou que não aceitam foco são
 * pulados.
 */
public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final Component[] components;

	/**
	 * @param components componentes na ordem em que devem receber o foco
	 */
	public FocusTraversalOnArray(Component[] components) {
		// Cloned so that later changes to the caller's array do not change the traversal order.
		this.components = components.clone();
	}

	private int indexOf(Component component) {
		for (int i = 0; i < components.length; i++) {
			// This compares identity, so the component must be the same object, not merely an
			// equal one.
			if (components[i] == component) {
				return i;
			}
		}
		return -1;
	}

	private boolean accept(Component component) {
		return component != null && component.isFocusable() && component.isVisible() && component.isEnabled()
				&& component.isDisplayable();
	}

	/**
	 * Procura a partir de {@code start}, no sentido {@code step} (1 ou -1), o primeiro componente
	 * que pode receber o foco, dando no máximo uma volta no vetor.
	 */
	private Component cycle(int start, int step) {
		int size = components.length;
		if (size == 0) {
			return null;
		}
		for (int i = 0; i < size; i++) {
			// floorMod keeps the index in range for negative values. With size 4, start -1 gives 3
			// and start 4 gives 0.
			int index = Math.floorMod(start + i * step, size);
			if (accept(components[index])) {
				return components[index];
			}
		}
		// Null when no component in the array can take focus right now.
		return null;
	}

	@Override
	public Component getComponentAfter(Container container, Component component) {
		// Um componente fora do vetor leva ao primeiro da lista.
		return cycle(indexOf(component) + 1, 1);
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		int index = indexOf(component);
		// Shift+Tab from a component that is not in the array goes to the last one in the list.
		return cycle(index < 0 ? components.length - 1 : index - 1, -1);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return cycle(0, 1);
	}

	@Override
	public Component getLastComponent(Container container) {
		return cycle(components.length - 1, -1);
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}
}
