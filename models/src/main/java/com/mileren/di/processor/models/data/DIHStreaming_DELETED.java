/*
 * Space object recording a deleted entry for a pipeline. The id is the space id, routingKey is the
 * routing property, and pipelineId is indexed. MetadataHandler clears these records with a
 * template built from only a pipeline id.
 */
package com.mileren.di.processor.models.data;

import com.mileren.annotation.pojo.SpaceClass;
import com.mileren.annotation.pojo.SpaceId;
import com.mileren.annotation.pojo.SpaceIndex;
import com.mileren.annotation.pojo.SpaceRouting;
import lombok.Data;

@SpaceClass
@Data
public class DIHStreaming_DELETED {
	
	 private String id;
	 private Integer routingKey;
	 private String pipelineId;	 
	 private Long timestamp;

	public DIHStreaming_DELETED() {
	}

	/**
	 * Template form: id, routing key and timestamp are left null and only the pipeline id is set.
	 */
	public DIHStreaming_DELETED(String pipelineId) {
		this(null, pipelineId);
	}

	public DIHStreaming_DELETED(String id, String pipelineId) {
		this(id, null, pipelineId, null);
	}

	public DIHStreaming_DELETED(String id, Integer routingKey, String pipelineId, Long timestamp) {
		this.id = id;
		this.routingKey = routingKey;
		this.pipelineId = pipelineId;
		this.timestamp = timestamp;
	}

	@SpaceId
	public String getId() {
		return id;
	}

	@SpaceRouting
	public Integer getRoutingKey() {
		return routingKey;
	}

	@SpaceIndex
	public String getPipelineId() {
		return pipelineId;
	}

	public Long getTimestamp() { return timestamp; }

	public void setId(String id) { this.id = id; }

	public void setRoutingKey(Integer routingKey) { this.routingKey = routingKey; }

	public void setPipelineId(String pipelineId) { this.pipelineId = pipelineId; }

	public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
}
