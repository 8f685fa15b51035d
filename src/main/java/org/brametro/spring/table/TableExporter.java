package org.brametro.spring.table;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface implemented to export a table to a java.io.OutputStream.
 */
public interface TableExporter {
	/**
	 * Get the file extension (without '.') of a file this format generates.
	 * 
	 * @return The file extension.
	 */
	public String getExtension();

	/**
	 * Get the content-type of what this format generates.
	 * 
	 * @return The MIME type.
	 */
	public String getMimeType();

	/**
	 * Export a table to an OutputStream.
	 * 
	 * @param os
	 *            The OutputStream.
	 * @param table
	 *            The table.
	 * @throws IOException
	 */
	public void export(OutputStream os, SessionTable table)
			throws IOException;
}
