/*
 * Lists the authorization rules held by the AuthorizationManager singleton in a read-only table,
 * and lets the user narrow them by system name or delete one. The constructor builds the widgets
 * before the first refreshTable call, because refreshTable writes into the table model that
 * buildUI creates. Each refresh pulls the full rule list from the manager again and hands a
 * filtered copy to the model. The table is therefore a snapshot that changes only when the filter
 * field, the refresh button or a removal triggers another refresh.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.galdanor.signer.serpro.desktop.authorization.AuthorizationManager;
import org.galdanor.signer.serpro.desktop.authorization.SitePermissionRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Painel de gerenciamento das permissões de acesso por sistema cliente.
 *
 * Exibe todos os sistemas que tiveram as integrações WebSocket acessadas
 * e permitem ao usuário remover regras (fazendo com que o Assinador peça
 * autorização novamente na próxima requisição daquele sistema).
 */
public class SitePermissionsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SitePermissionsPanel.class);

	private static final Color BG_COLOR = new Color(173, 216, 230);
	private static final Color LABEL_COLOR = new Color(0, 0, 51);

	/**
	 * Singleton that owns the rules; the panel only reads from it and asks it to delete, and keeps
	 * no rules of its own apart from the model's snapshot.
	 */
	private final AuthorizationManager manager;

	private JTextField txtFilter;
	private JTable table;
	private RulesTableModel tableModel;
	private JButton btnRemove;
	private JButton btnRefresh;

	public SitePermissionsPanel() {
		this.manager = AuthorizationManager.getInstance();

		setBackground(BG_COLOR);
		setLayout(new BorderLayout(8, 8));
		setBorder(new EmptyBorder(12, 14, 12, 14));

		buildUI();
		// A null filter means no filtering, so the first load shows every rule.
		refreshTable(null);
	}

	private void buildUI() {
		// Header
		JPanel headerPanel = new JPanel(new BorderLayout(8, 0));
		headerPanel.setBackground(BG_COLOR);

		JLabel lblTitle = new JLabel("Permissões de Sistemas (integração WebSocket)");
		lblTitle.setFont(new Font(Font.DIALOG, Font.BOLD, 13));
		lblTitle.setForeground(LABEL_COLOR);
		headerPanel.add(lblTitle, BorderLayout.WEST);

		// Filter
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		filterPanel.setBackground(BG_COLOR);
		JLabel lblFilter = new JLabel("Buscar:");
		lblFilter.setForeground(LABEL_COLOR);
		txtFilter = new JTextField(18);
		txtFilter.setToolTipText("Filtrar por nome do sistema");
		// Refreshes on every key release, including keys that do not change the text, and re-reads
		// all rules from the manager each time; the text is trimmed, so a filter of only spaces
		// becomes empty and shows everything.
		txtFilter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				refreshTable(txtFilter.getText().trim());
			}
		});
		filterPanel.add(lblFilter);
		filterPanel.add(txtFilter);
		headerPanel.add(filterPanel, BorderLayout.EAST);

		add(headerPanel, BorderLayout.NORTH);

		// Table
		tableModel = new RulesTableModel();
		table = new JTable(tableModel);
		// Single selection keeps removeSelected working on exactly one rule.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowHeight(22);
		table.getTableHeader().setReorderingAllowed(false);
		table.setBackground(Color.WHITE);
		table.setGridColor(new Color(200, 220, 230));

		// Column widths
		table.getColumnModel().getColumn(0).setPreferredWidth(220);
		table.getColumnModel().getColumn(1).setPreferredWidth(100);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		table.getColumnModel().getColumn(3).setPreferredWidth(150);

		// Renderer for Permissao column
		table.getColumnModel().getColumn(1).setCellRenderer(new PermissionCellRenderer());

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(580, 260));
		add(scroll, BorderLayout.CENTER);

		// Buttons
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		btnPanel.setBackground(BG_COLOR);

		btnRemove = new JButton("Remover selecionado");
		btnRemove.setToolTipText("Remove a regra selecionada. O sistema poderá pedir autorização novamente.");
		btnRemove.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { removeSelected(); }
		});

		btnRefresh = new JButton("Atualizar");
		btnRefresh.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { refreshTable(txtFilter.getText().trim()); }
		});

		btnPanel.add(btnRemove);
		btnPanel.add(btnRefresh);

		// Info label
		JLabel lblInfo = new JLabel("<html><i>Regras de sessão existem apenas enquanto o Assinador estiver aberto.</i></html>");
		lblInfo.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
		lblInfo.setForeground(new Color(80, 80, 80));

		JPanel southPanel = new JPanel(new BorderLayout(0, 4));
		southPanel.setBackground(BG_COLOR);
		southPanel.add(btnPanel, BorderLayout.NORTH);
		southPanel.add(lblInfo, BorderLayout.SOUTH);

		add(southPanel, BorderLayout.SOUTH);
	}

	private void removeSelected() {
		// No row sorter is installed on the table, so the selected view row is also the model row
		// passed to getRule.
		int row = table.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, "Selecione uma regra para remover.",
					"Nenhuma seleção", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		SitePermissionRule rule = tableModel.getRule(row);
		int confirm = JOptionPane.showConfirmDialog(this,
				"<html>Remover a regra para o sistema <b>" + rule.getSite() + "</b>?<br>" +
				"O sistema poderá solicitar autorização novamente.</html>",
				"Confirmar remoção", JOptionPane.YES_NO_OPTION);
		if (confirm == JOptionPane.YES_OPTION) {
			// The rule is removed by its site and command pair, then the table is refreshed with
			// the current filter so the deleted row disappears and the filter stays applied.
			manager.removeRule(rule.getSite(), rule.getCommand());
			logger.info("[AUTH] Regra removida pelo usuário: {}", rule);
			refreshTable(txtFilter.getText().trim());
		}
	}

	/**
	 * Keeps a rule when the filter is null or empty, or when its site contains the filter ignoring
	 * case; for example, filter Abc keeps site xabcy but drops xyz. It refetches from the manager
	 * on every call rather than filtering the rows already shown.
	 */
	public void refreshTable(String filter) {
		List<SitePermissionRule> all = manager.getAllRules();
		List<SitePermissionRule> filtered = new ArrayList<>();
		for (SitePermissionRule r : all) {
			if (filter == null || filter.isEmpty() ||
					r.getSite().toLowerCase().contains(filter.toLowerCase())) {
				filtered.add(r);
			}
		}
		tableModel.setRules(filtered);
	}

	// -------------------------------------------------------------------------
	// Table model

	private static class RulesTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Column headers; their positions are the column indexes used by getValueAt and by the
		 * widths and renderer set in buildUI.
		 */
		private static final String[] COLUMNS = {"Sistema", "Permissão", "Duração", "Registrado em"};
		/**
		 * One formatter per model instance, used only by getValueAt.
		 */
		private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		private List<SitePermissionRule> rules = new ArrayList<>();

		void setRules(List<SitePermissionRule> rules) {
			// Copies the given list so later changes to the caller's list do not alter the rows,
			// then tells the table that every row may have changed, which also updates its row
			// count.
			this.rules = new ArrayList<>(rules);
			fireTableDataChanged();
		}

		SitePermissionRule getRule(int row) { return rules.get(row); }

		@Override public int getRowCount() { return rules.size(); }
		@Override public int getColumnCount() { return COLUMNS.length; }
		@Override public String getColumnName(int col) { return COLUMNS[col]; }
		/**
		 * Returning false for every cell keeps the table read-only; rules change only through
		 * removal.
		 */
		@Override public boolean isCellEditable(int row, int col) { return false; }

		@Override
		public Object getValueAt(int row, int col) {
			SitePermissionRule r = rules.get(row);
			switch (col) {
				case 0: return r.getSite();
				// Any permission other than PERMITIDO, including null, is shown as Bloqueado, and
				// any duration other than SESSAO as Permanente.
				case 1: return r.getPermission() == SitePermissionRule.Permission.PERMITIDO ? "Permitido" : "Bloqueado";
				case 2: return r.getDuration() == SitePermissionRule.Duration.SESSAO ? "Sessão" : "Permanente";
				// A timestamp of zero or less is treated as unknown and shown as a dash; otherwise
				// the epoch milliseconds are formatted as day/month/year hours:minutes in the
				// default time zone.
				case 3: return r.getTimestamp() > 0 ? sdf.format(new Date(r.getTimestamp())) : "-";
				default: return "";
			}
		}
	}

	private static class PermissionCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		@Override
		public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			// The superclass call sets the text and the normal or selection colors first; the
			// override then changes only the foreground of unselected cells, so selected rows keep
			// the selection highlight.
			Component c = super.getTableCellRendererComponent(tbl, value, isSelected, hasFocus, row, col);
			if (!isSelected) {
				// Any value other than Bloqueado, including Permitido, is painted green.
				if ("Bloqueado".equals(value)) c.setForeground(new Color(180, 40, 0));
				else c.setForeground(new Color(0, 120, 0));
			}
			return c;
		}
	}
}
