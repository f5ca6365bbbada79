/*
 * Persists a custom PLR spec under a unique file name, with its sheet and column choices, its
 * owner and the time of its last change. The database assigns the id on insert, so getId is null
 * until the entity is saved.
 */
package com.nokia.wsp.datamodel;

import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import com.nokia.wsp.controller.requestdata.report.CustomPlrReportSheets;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/** A saved custom PLR spec: file name, sheets with their chosen columns, owner and time of the last change. */
@Entity
@Table(name = "wsp_custom_plr")
public class WspCustomPlr {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Non-null and unique in the table, which lets findByFileName return at most one row.
	 */
	@Column(nullable = false, unique = true)
	private String fileName;

	/**
	 * The whole sheet list is stored as one JSON column and read back as a list.
	 */
	@JdbcTypeCode(SqlTypes.JSON)
	private List<CustomPlrReportSheets> sheets;

	private String owner;

	private Date lastModified;

	public Long getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<CustomPlrReportSheets> getSheets() {
		return sheets;
	}

	public void setSheets(List<CustomPlrReportSheets> sheets) {
		this.sheets = sheets;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
