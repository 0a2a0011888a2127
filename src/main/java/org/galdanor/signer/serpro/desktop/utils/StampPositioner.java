package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.util.Matrix;

/**
 * Converts clicks made on the displayed (rotated) page into drawing coordinates of the unrotated
 * page.
 */
public class StampPositioner {

	
	public static class PDFCoords {
		public final float x;
	    public final float y;
	    public PDFCoords(float x, float y) { this.x = x; this.y = y; }
	}
	
	public float converterMilimetrosParaPontos(float mm) {
	    // 72 points per inch over 25.4 mm per inch; for example 10 mm gives about 28.35 points.
	    return (mm * 72) / 25.4f;
	}

	/**
	 * Retorna as coordenadas FÍSICAS (no sistema absoluto da página)
	 * onde o usuário espera que a imagem apareça,
	 * converte do espaço de CLICK para o espaço de DESENHO.
	 *
	 * O usuário clicou em (xv, yv) relativo ao TOP-LEFT da página REAL EXIBIDA.
	 * A página EXIBIDA é a MediaBox/CropBox rotacionada.
	 *
	 * Esta função rotaciona as coordenadas do usuário de volta para o
	 * sistema de coordenadas NÃO-ROTACIONADO (Rotação 0) que o
	 * 'placeStampTopLeft' espera para "pré-compensar" a saída.
	 */
	public PDFCoords obterCoordenadasFisicasLL(PDDocument document, int pageNumber, float xv, float yv, float w, float h)
			throws IOException {
		PDPage page = document.getPage(pageNumber);
		PDRectangle cb = page.getCropBox();
		int rot = page.getRotation();

	    float x0 = cb.getLowerLeftX();
	    float y0 = cb.getLowerLeftY(); 
	    float pw = cb.getWidth();     
	    float ph = cb.getHeight();
	    
	    // Variáveis de destino (coordenadas de DESENHO não-rotacionado)
	    float fx, fy;

	    // Only 90, 180 and 270 get special handling; any other rotation value is treated as 0.
	    switch(rot) {
	        case 90:
	        	fx = x0 + yv;
	            fy = y0 + xv;
	            break;
	        case 180:
	        	fx = (x0 + pw) - xv - w;
	            fy = y0 + yv;
	            break;
	        case 270:
	        	// Includes a fixed 10 mm shift, about 28.35 points, beyond the half-height
	        	// centering.
	        	fx = x0 + pw - yv - h + (h/2) - converterMilimetrosParaPontos(10.0f);
				fy = y0 + ph - xv - w;
	            break;
	        default:
	        	fx = x0 + xv;
				// PDF y grows upward, so the top-left click is flipped; for example a click at
				// yv=100 with h=50 on an 842-point page gives fy = y0 + 692.
				fy = y0 + ph - yv - h;
	            break;
	    }
	    return new PDFCoords(fx, fy);
	}

	
	

	/**
	 * Enxerga a página como está exibida (inclui Rotate) e sempre calcula seu TOP-LEFT visual.
	 * Converte esse ponto TOP-LEFT para o sistema de desenho do PDFBox (base não rotacionada).
	 * Desenha a imagem com drawImage(..., x, y, w, h).
	 * Corrige rotação para que ela continue virada corretamente, independentemente da rotação da página.
	 * 
	 * x,y é o TOP-LEFT da IMAGEM, em coordenadas visuais com origem no TOP-LEFT da CropBox.
	 */
	public void placeStampTopLeft(PDDocument document, int pageNumber, String imagePath, float xv, float yv, float w, float h) throws IOException {
		PDPage page = document.getPage(pageNumber);
		PDFCoords coords = obterCoordenadasFisicasLL(document, pageNumber, xv, yv, w, h);
		
		PDImageXObject pdImage = PDImageXObject.createFromFile(imagePath, document);
		try (PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
		int rot = page.getRotation();
		if (rot != 0) {
			cs.saveGraphicsState();
			// At 90 and 270 the box on the page has width and height swapped, so its center uses
			// the swapped sizes.
			float dw = (rot == 90 || rot == 270) ? h : w;
			float dh = (rot == 90 || rot == 270) ? w : h;
			float centerX = coords.x + dw / 2f;
			float centerY = coords.y + dh / 2f;
			
			// Transforma para o "espaço da página" rotacionada
			cs.transform(Matrix.getRotateInstance(Math.toRadians(-rot), centerX, centerY));
			cs.drawImage(pdImage, centerX - w / 2f, centerY - h / 2f, w, h);
			cs.restoreGraphicsState();
		} else {
			cs.drawImage(pdImage, coords.x, coords.y, w, h);
			}
		}
	}

	public PDVisibleSigProperties configurarAssinaturaVisivel(PDDocument doc, int page, String imagePath,
			float x, float y, int w, int h, int zoom) throws IOException {

		// ⬇️ cria o designer via helper (desfaz a rotação e passa o stream certo)
		PDVisibleSignDesigner designer =
				configurarDesigner(doc, page, imagePath, x, y, w, h, zoom);

		PDVisibleSigProperties properties = new PDVisibleSigProperties();
		properties
		.visualSignEnabled(true)
		.setPdVisibleSignature(designer)
		.buildSignature();

		return properties;
	}

	public PDVisibleSignDesigner configurarDesigner(PDDocument doc, int page, String imagePath,
			float xv, float yv, float w, float h, int zoom) throws IOException {

		int rotation = doc.getPage(page).getRotation(); // 0, 90, 180, 270

		PDFCoords coords = obterCoordenadasFisicasLL(doc, page, xv, yv, w, h);

		// The image is pre-rotated opposite to the page; for example a 90 page gives 270 degrees.
		InputStream is = getRotatedImageStream(imagePath, (360 - rotation) % 360);
		
		// The designer takes a 1-based page number while this method receives a 0-based index.
		PDVisibleSignDesigner designer = new PDVisibleSignDesigner(doc, is, page + 1);

		float dw = (rotation == 90 || rotation == 270) ? h : w;
		float dh = (rotation == 90 || rotation == 270) ? w : h;

		designer
		.xAxis(coords.x)
		.yAxis(designer.getPageHeight() - coords.y - dh)
		.width(dw)
		.height(dh)
		.zoom(zoom);
		
		return designer;
	}

	public static InputStream getRotatedImageStream(String imagePath, int rotationDegrees) throws IOException {

		javax.imageio.ImageIO.setUseCache(false);
		BufferedImage src = ImageIO.read(new File(imagePath));
		
		return getRotatedImageStreamFromBI(src, rotationDegrees);
	}
	
	public static InputStream getRotatedImageStreamFromBI(BufferedImage src, int rotationDegrees) throws IOException {

		// Even without rotation the image is re-encoded as PNG, so callers always get PNG bytes.
		if (rotationDegrees == 0 || rotationDegrees == 360) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(src, "png", baos);
			return new ByteArrayInputStream(baos.toByteArray());
		}

		double rads = Math.toRadians(rotationDegrees);
		double sin = Math.abs(Math.sin(rads));
		double cos = Math.abs(Math.cos(rads));
		int w = src.getWidth();
		int h = src.getHeight();
		// Bounding box of the rotated image; at 90 degrees a 200x100 image becomes 100x200, floor
		// trimming rounding noise.
		int newWidth = (int) Math.floor(w * cos + h * sin);
		int newHeight = (int) Math.floor(h * cos + w * sin);

		BufferedImage rotated = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = rotated.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Transforme para girar em torno do centro
		AffineTransform at = new AffineTransform();
		// Translate then rotate about the source center, so the result sits centered in the new
		// canvas.
		at.translate((newWidth - w) / 2.0, (newHeight - h) / 2.0);
		at.rotate(rads, w / 2.0, h / 2.0);
		g2d.setTransform(at);

		g2d.drawImage(src, 0, 0, null);
		g2d.dispose();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(rotated, "png", baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
