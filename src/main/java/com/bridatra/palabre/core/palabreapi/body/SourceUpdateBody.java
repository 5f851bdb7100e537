package com.bridatra.palabre.core.palabreapi.body;

public class SourceUpdateBody {
    public String sourceId;
    public String sourceLabel;
}
