package org.galdanor.signer.serpro.desktop.ui;

/**
 * Métodos de obtenção do Carimbo do Tempo que o usuário pode escolher nas telas de carimbo
 * (TimestampOptions, ValidationTypeOptions) e na aba de configuração do carimbo. A escolha vale só
 * durante a execução do programa: ela é guardada em
 * {@link org.galdanor.signer.serpro.desktop.utils.ConfiguracoesVolateis}.
 */
public enum MetodoCarimboAPI {

	/**
	 * Nenhum método escolhido ainda, ou a configuração da API foi cancelada ou falhou: as funções
	 * com Carimbo do Tempo ficam desabilitadas.
	 */
	NENHUM_SELECIONADO,

	/**
	 * Carimbo do Tempo pela API Serpro, com as credenciais (Consumer Key e Consumer Secret)
	 * validadas na aba de configuração.
	 */
	API_SERPRO
}
