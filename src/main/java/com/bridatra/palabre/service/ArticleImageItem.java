/*
 * Article record carrying what a download task needs; imageUrls must be non-null, since the task
 * adds page images to it.
 */
package com.bridatra.palabre.service;

import com.bridatra.palabre.data.Article2;

import java.util.Set;

class ArticleImageItem extends Article2 {
  final RetrieveImagesService service;
  public Set<String> imageUrls;
  public String content;
  public String accountId;

  ArticleImageItem(RetrieveImagesService service) {

    this.service = service;
  }
}
