package com.t4l.export;

/**
 * A filter an exporter applies to the document it exports, to leave some of it out. Exporters
 * tell filters apart by their type.
 */
public interface ExportableFilter {
}
