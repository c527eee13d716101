/*
 * Unchecked, message-only exception the export loop uses to pause a task.
 */
package com.garralin.webstore.export.exception;

public class TaskStopException extends RuntimeException{
    public TaskStopException(String message){
        super(message);
    }
}
