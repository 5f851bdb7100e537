/*
 * Completion hook that ArticleImageDownloadTask hands to RetrieveImagesService.onTaskFinished when
 * it ends.
 */
package com.bridatra.palabre.service;

interface RetrieveCallback {
  void onComplete();
}
