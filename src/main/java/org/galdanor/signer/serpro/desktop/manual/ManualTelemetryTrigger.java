package org.galdanor.signer.serpro.desktop.manual;

import org.galdanor.signer.serpro.desktop.utils.TelemetryUtil;

public class ManualTelemetryTrigger {

    public static void main(String[] args) {
        // With no argument the mode defaults to "send"; any unrecognised mode also takes the
        // plain-send path.
        String mode = (args.length > 0) ? args[0] : "send"; // "send" ou "exception" ou "throw"

        String context = "ManualTelemetryTrigger#main";
        String message = "Manual telemetry test triggered (mode=" + mode + ")";

        System.out.println("[MANUAL-TELEMETRY] Mode: " + mode);

        try {
            // Thrown inside the try, so the Throwable catch prints it and nothing is sent to
            // telemetry.
            if ("throw".equalsIgnoreCase(mode)) {
                // simula uma exceção, tratada no bloco catch abaixo
                throw new RuntimeException("Simulated uncaught exception (manual test)");
            }

            if ("exception".equalsIgnoreCase(mode)) {
                // envia uma exceção simulada para o TelemetryUtil
                TelemetryUtil.sendError("ManualTelemetryTrigger#main",
                        message,
                        new RuntimeException("Simulated exception for telemetry"));
            } else {
                // envio simples de mensagem
                TelemetryUtil.sendError("ManualTelemetryTrigger#main", message, null);
            }

            // aguarda um pouco para dar tempo do envio assíncrono
            System.out.println("[MANUAL-TELEMETRY] Telemetry sent (async). Waiting 5s for sender thread to run...");
            // The send runs on another thread, so main must stay alive long enough for it to run;
            // shortening this can exit before anything is sent.
            Thread.sleep(5000);
            System.out.println("[MANUAL-TELEMETRY] Done.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the thread's interrupted state is
            // kept.
            Thread.currentThread().interrupt();
            System.err.println("Interrupted while waiting for telemetry sender: " + e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
