/*
 * Form data for a user export: which ids, a map of field names to include flags, and an output
 * format. Each format constant carries its file extension and its own way of turning a list of
 * users into an InputStream. JSON and XML use Jackson serialization, and CSV is handed to
 * UserExporterServiceCSV. getExportFileName joins the current date with the chosen format's
 * extension.
 */
package com.soldetix.muse.idm.dto;

import com.soldetix.muse.idm.entity.User;
import com.soldetix.muse.idm.service.UserExporterServiceCSV;
import com.soldetix.muse.idm.utils.JSONUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

/**
 * Class used as ModelAttribute for validating data used in user's export
 * 
 */
@Data
public class ExportUsersDto implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String MODEL_ATTRIBUTE_NAME = "exportUsersDto";

	private List<UUID> ids;
	private Map<String, Boolean> fields = new HashMap<>();
	/**
	 * CSV is used when no format is bound from the request.
	 */
	private ExportFormat format = ExportFormat.CSV;

	public String getExportFileName() {
		// LocalDate.toString gives ISO form in the default time zone, so XML yields "users-" plus
		// yyyy-MM-dd plus ".xml".
		return "users-" + LocalDate.now() + format.getExtension();
	}

	public enum ExportFormat {

		JSON(".json") {
			@Override
			public InputStream convert(List<User> users) throws JsonProcessingException {
				ObjectMapper objectMapper = JSONUtils.getJsonMapper();
				// The whole list is serialized into a byte array in memory before being wrapped; a
				// serialization failure surfaces as JsonProcessingException.
				return new ByteArrayInputStream(objectMapper.writeValueAsBytes(users));
			}
		},
		XML(".xml") {
			@Override
			public InputStream convert(List<User> users) throws JsonProcessingException {
				// A new XmlMapper is built on every call with Jackson's default settings, unlike
				// the shared mapper from JSONUtils used for JSON.
				return new ByteArrayInputStream(new XmlMapper().writeValueAsBytes(users));
			}
		},
		CSV(".csv") {

			@Override
			public InputStream convert(List<User> users) throws JsonProcessingException {
				return UserExporterServiceCSV.convertToCSV(users);
			}

		};

		private final String extension;

		ExportFormat(String extension) {
			this.extension = extension;
		}

		/**
		 * The checked JsonProcessingException is declared for every format, so callers must handle
		 * it even when CSV is chosen.
		 */
		public abstract InputStream convert(List<User> users) throws JsonProcessingException;

		public String getExtension() {
			return extension;
		}

	}

}
