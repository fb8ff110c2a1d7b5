/*
 * Contract for handing off a FailedOpDoc; it is Serializable so the Flink sink can hold it.
 */
package com.mileren.di.processor.models.sink;

import com.mileren.di.processor.models.task.FailedOpDoc;

import java.io.Serializable;

public interface FailedOpDocSender extends Serializable {
    void sendFailedOpDoc(FailedOpDoc failedOpDoc);
}
