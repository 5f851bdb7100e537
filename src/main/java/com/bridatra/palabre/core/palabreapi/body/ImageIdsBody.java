package com.bridatra.palabre.core.palabreapi.body;

import java.util.List;

public class ImageIdsBody {
    public List<String> ids;
}
