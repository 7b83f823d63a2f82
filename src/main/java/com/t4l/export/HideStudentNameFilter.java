package com.t4l.export;

/**
 * Asks the exporter to leave the student's name out of what it exports.
 */
public class HideStudentNameFilter implements ExportableFilter {
}
