/*
 * Builds WHERE clauses for article queries and sends them to the content provider's
 * article_with_source view, wrapping each result in an ArticleCursor. Conditions are added as raw
 * SQL fragments through whereRaw. Some fragments only form valid SQL when joined in call order,
 * for example an opening and a closing parenthesis passed in separate calls. Numeric ids are
 * pasted into the SQL as text, while search words go through sqlEscapeString. An account name,
 * when given, picks the content authority.
 */
package com.bridatra.palabre.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.bridatra.palabre.provider.base.BaseSelection;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.source.SourceColumns;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper for loading a list of articles.
 */

public class ArticleQueryBuilder extends BaseSelection<ArticleQueryBuilder> {
   private static final String TAG = "c";

   /**
    * Queries go to the article_with_source view under the provider's default URI.
    */
   @Override
   protected Uri getContentUri() {
      return ArticleColumns.buildUri(null, ArticleColumns.articleWithSourceView);
   }

   /**
    * Queries the same view under the authority given by accountName; a null or empty name falls
    * back to the default URI in buildUri.
    */
   @Override
   protected Uri getContentUri(String accountName) {
      return ArticleColumns.buildUri(accountName, ArticleColumns.articleWithSourceView);
   }

   private static final HashMap<String, String> columnMap = buildColumnMap();

   /**
    * Maps each article, source and category projection entry to a select expression whose alias is
    * the entry with its dots turned into underscores. For example, "source.icon_url" becomes
    * "source.icon_url AS source_icon_url". An entry containing "as _id", in any case, is keyed by
    * its qualified table._id instead and aliased table__id, so the ids of the three tables stay
    * apart in one joined row.
    */
   private static HashMap<String, String> buildColumnMap() {
      HashMap<String, String> map = new HashMap<String, String>();

      for (String column : com.bridatra.palabre.provider.article.ArticleColumns.columns) {
         if (column.toLowerCase().contains("as _id")) {
            String noAlias = "article._id";
            map.put(noAlias, "article._id AS article__id");
         }
         else
            map.put(column, column + " as " + column.replace(".", "_"));
      }

      for (String column : SourceColumns.PROJECTION) {
         if (column.toLowerCase().contains("as _id")) {
            String noAlias = "source._id";
            map.put(noAlias, "source._id AS source__id");
         }
         else
            map.put(column, column + " AS " + column.replace(".", "_"));
      }

      for (String column : CategoryColumns.PROJECTION) {
         if (column.toLowerCase().contains("as _id")) {
            String noAlias = "category._id";
            map.put(noAlias, "category._id AS category__id");
         }
         else
            map.put(column, column + " AS " + column.replace(".", "_"));
      }

      return map;
   }

   /**
    * Builds one selection from the read filter, then either the text filter or the category and
    * source filters, never both. Whenever textFilter has content, categoryId and sourceId are
    * ignored.
    */
   public ArticleCursor queryFiltered(Context context, String accountName
         , String[] projection
         , String sortOrder
         , String categoryId
         , String sourceId
         , String textFilter
         , boolean showRead
         , Set<Long> unreadSourceIds
         , boolean onlyNotDownloaded
   ){

      // Keeps unread, unsaved articles, plus any article whose _id is in unreadSourceIds. The
      // outer parenthesis opened here is closed by the separate ")" fragment below, which keeps
      // the OR grouped. For example, {4, 9} gives "((article.read=0 AND article.saved=0 ) OR
      // article._id IN (4,9))".
      if(!showRead) {
         whereRaw("((article.read=0 AND article.saved=0 )", new Object[0]);
         if(unreadSourceIds.size()>0){
            StringBuilder unreadSources = new StringBuilder();
            unreadSources.append("(");
            Iterator<Long> iter = unreadSourceIds.iterator();
            while(iter.hasNext()) {
               unreadSources.append(""+iter.next()).append(",");
            }
            // substring drops the trailing comma that the loop leaves before the closing
            // parenthesis is added.
            whereRaw(" OR article._id IN "+unreadSources.substring(0, unreadSources.length()-1)+")", new Object[0]);
         }
         whereRaw(")", new Object[0]);
      }

      // Splits on single spaces, and each word adds a group matching title or content, so an
      // article must contain every word somewhere. Doubled spaces give an empty word whose pattern
      // "%%" matches any non-null value.
      if(!TextUtils.isEmpty(textFilter)){
         String[] searches = textFilter.split(" ");
         for(String search:searches) {
            // AND is only added when the selection already holds something, so the first condition
            // gets no leading AND.
            if(!TextUtils.isEmpty(getSelection()))
               whereRaw(" AND ", new Object[0]);
            // sqlEscapeString quotes the pattern and doubles any single quote, so the word stays
            // inside one SQL string; % and _ in it still act as LIKE wildcards.
            whereRaw(" (article.title LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%"), new Object[0]);
            whereRaw(" OR article.content LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + ")", new Object[0]);
         }
      }else {
         // The string "null" is treated like a missing id; otherwise the id is pasted into the SQL
         // unchanged.
         if(!TextUtils.isEmpty(categoryId) && !categoryId.equals("null"))
         {
            if (!TextUtils.isEmpty(getSelection()))
               whereRaw(" AND ", new Object[0]);
            whereRaw("source_category.category_id=" + categoryId, new Object[0]);
         }

         if(!TextUtils.isEmpty(sourceId) && !sourceId.equals("null"))
         {
            if (!TextUtils.isEmpty(getSelection()))
               whereRaw(" AND ", new Object[0]);
            whereRaw("source_category.source_id=" + sourceId, new Object[0]);
         }
      }

      // projection is passed through unchanged, so it needs the aliases that ArticleCursor reads.
      Cursor cursor = context.getContentResolver().query(getContentUri(accountName), projection, getSelection(), getSelectionArgs(), sortOrder);
      return new ArticleCursor(cursor);
   }

   public ArticleCursor queryFilteredWithIds(Context context
         , String[] projection
         , String sortOrder
         , String categoryId
         , String sourceId
         , String textFilter
         , boolean showRead
         , Set<Long>unreadSourceIds
         , boolean onlyNotDownloaded
   ){
      // Always queries the default URI with an empty set of extra article ids, so when showRead is
      // false only unread, unsaved articles pass.
      return queryFiltered(context, null, projection, sortOrder, categoryId, sourceId, textFilter, showRead, new HashSet<Long>(), true);
   }

   public ArticleCursor queryBySource(Context context
         , String[] projection
         , String sortOrder
         , String categoryId
         , String sourceId
         , String textFilter
         , boolean showRead
   ){
      // Delegates with an empty id set, so its result follows queryFilteredWithIds.
      return queryFilteredWithIds(context, projection, sortOrder, categoryId, sourceId, textFilter, showRead, new HashSet<Long>(), true);
   }

   /**
    * Uses only the caller's selection and arguments; conditions set on this builder are not
    * applied.
    */
   public ArticleCursor queryWithSelection(Context context, String[] projection, String sortOrder, String selection, String[] selectionArgs){
      Cursor cursor  =  context.getContentResolver().query(getContentUri(), projection, selection, selectionArgs, sortOrder);
      return new ArticleCursor(cursor);
   }

   public ArticleCursor queryWithId(Context context, String[] projection, String sortOrder, String selection, String[] selectionArgs, Long id){
      Cursor cursor = context.getContentResolver().query(getContentUri(), projection, selection, selectionArgs, sortOrder);
      return new ArticleCursor(cursor);
   }

   /**
    * Starts with saved=1, so every row returned is saved. Category and source ids are pasted into
    * the SQL once they pass a null-or-empty check.
    */
   public ArticleCursor querySaved(Context context, String[] projection, String sortOrder, String selection, String[] selectionArgs, boolean showRead, String categoryId, String sourceId){

      whereRaw("article.saved=1", new Object[0]);
      if(!showRead)
         whereRaw(" AND (article.read=0 OR article.saved=1)", new Object[0]);
      if(categoryId != null && !categoryId.equals(""))
         whereRaw(" AND source_category.category_id=" + categoryId, new Object[0]);
      if(sourceId != null && !sourceId.equals(""))
         whereRaw(" AND source_category.source_id="+ sourceId, new Object[0]);

      Cursor cursor = context.getContentResolver().query(getContentUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
      return new ArticleCursor(cursor);
   }

   /**
    * Returns the listed articles in list order: the WHERE clause matches each id with OR, and the
    * sort is a CASE that maps each id to its index. For example, [7, 3] gives "article._id=7 OR
    * article._id=3" sorted by "CASE article._id WHEN 7 THEN 0 WHEN 3 THEN 1 END". An empty list
    * adds the always-false "1=2" and no sort order, so the cursor has no rows.
    */
   public ArticleCursor queryOrdered(Context context, String[] projection, List<Long> ids) {
      String order = null;
      if(ids.size()>0) {
         order = "CASE article._id";

         for (int i = 0; i < ids.size(); i++) {
            Long id = ids.get(i);
            if (i > 0)
               whereRaw(" OR ", new Object[0]);
            order+=" WHEN " + id + " THEN " + i;
            whereRaw("article._id=" + id, new Object[0]);
         }
         order+=" END";
      }else {
         whereRaw("1=2", new Object[0]);
      }
      Cursor cursor  = context.getContentResolver().query(getContentUri(), projection, getSelection(), getSelectionArgs(), order);
      return new ArticleCursor(cursor);
   }

   /**
    * Each non-empty id list adds an IN condition followed by " AND ", and the date condition
    * always comes last, so it completes any trailing AND. For example, categories [2, 5], no
    * sources and since 1000 give "source_category.category_id IN (2,5) AND article.date>1000".
    * Rows come back newest first by article_date.
    */
   public ArticleCursor queryByCategoriesAndSources(Context context, String[] projection, List<Long> categories, List<Long> sources, long since) {
      if(categories.size()>0) {
         StringBuilder categoryInQuery = new StringBuilder();
         boolean first = true;
         categoryInQuery.append("(");
         for (Long category : categories) {
            if (first)
               first = false;
            else
               categoryInQuery.append(",");
            categoryInQuery.append(category);
         }
         categoryInQuery.append(")");
         whereRaw("source_category.category_id IN " + categoryInQuery.toString(), new Object[0]);
         whereRaw(" AND ", new Object[0]);
      }
      if(sources.size()>0) {
         StringBuilder sourceInQuery = new StringBuilder();
         boolean first = true;
         sourceInQuery.append("(");
         for (Long source : sources) {
            if (first)
               first = false;
            else
               sourceInQuery.append(",");
            sourceInQuery.append(source);
         }
         sourceInQuery.append(")");
         whereRaw("source_category.source_id IN " + sourceInQuery.toString(), new Object[0]);
         whereRaw(" AND ", new Object[0]);
      }

      whereRaw("article.date>"+since, new Object[0]);
      Cursor cursor = context.getContentResolver().query(getContentUri(), projection, getSelection(), getSelectionArgs(), ArticleColumns.dateColumn+" DESC");
      return new ArticleCursor(cursor);
   }

   /**
    * An empty or null account name keeps the default URI; the builder's own conditions are not
    * used.
    */
   public ArticleCursor queryWithSource(String accName, Context context, String[] projection, String sortOrder, String selection, String[] selectionArgs){
      Uri uri = getContentUri();
      if(!TextUtils.isEmpty(accName))
         uri = getContentUri(accName);
      Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
      return new ArticleCursor(cursor);
   }

   /**
    * The account name goes straight to getContentUri(accName), where buildUri falls back to the
    * default URI when the name is empty.
    */
   public ArticleCursor queryById(String accName, Context context, String[] projection, long id){
      whereRaw("article._id="+id, new Object[0]);
      Cursor cursor = context.getContentResolver().query(getContentUri(accName), projection, getSelection(), getSelectionArgs(), null);
      return new ArticleCursor(cursor);
   }

   /**
    * Up to three unread articles of the same source, without the current article.
    */
   public ArticleCursor queryRelated(String accName, Context context, String[] projection, long currentSourceId, long currentArticleId){
      // LIMIT 3 is carried in the sort-order string, because this query call takes no separate
      // limit argument. Lower notes come first, then newer dates.
      whereRaw("article.read=0", new Object[0]);
      whereRaw(" AND article._id!=" +currentArticleId, new Object[0]);
      whereRaw(" AND article.source_id="+currentSourceId, new Object[0]);
      Cursor cursor  = context.getContentResolver().query(getContentUri(accName), projection
            , getSelection(), getSelectionArgs(), ArticleColumns.noteColumn+" ASC, "
            + ArticleColumns.dateColumn+" DESC LIMIT 3");
      return new ArticleCursor(cursor);
   }

   /**
    * Follows the same order as queryFiltered but without extra article ids: the read state, then
    * either the text words or the category and source ids.
    */
   public ArticleCursor querySearch(Context context, String[] projection, String sortOrder, String categoryId, String sourceId, String textFilter, boolean showRead) {

      if(!showRead) {
         whereRaw(" AND ((article.read=0 AND article.saved=0 ))", new Object[0]);
      }

      if(!TextUtils.isEmpty(textFilter)){
         String[] searches = textFilter.split(" ");
         for(String search:searches) {
            whereRaw(" AND (article.title LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%"), new Object[0]);
            whereRaw(" OR article.content LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + ")", new Object[0]);
         }
      }else {
         if(categoryId != null && !categoryId.equals(""))
            whereRaw(" AND source_category.category_id=" + categoryId, new Object[0]);
         if(sourceId != null && !sourceId.equals(""))
            whereRaw(" AND source_category.source_id="+ sourceId, new Object[0]);
      }

      Cursor cursor = context.getContentResolver().query(getContentUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
      return new ArticleCursor(cursor);
   }

   public ArticleCursor queryWithNotes(Context context, String[] projection, String sortOrder, String categoryId, String sourceId, String textFilter, boolean showRead) {

      // Keeps articles with a note above zero and ties each article to its source row by id,
      // before the other filters are added.
      whereRaw("article.note>0 AND ", new Object[0]);
      whereRaw("article.source_id=source._id", new Object[0]);

      // The two fragments add one parenthesised group, the same unread-and-unsaved test as in
      // queryFiltered.
      if(!showRead) {
         whereRaw(" AND ((article.read=0 AND article.saved=0 )", new Object[0]);
         whereRaw(")", new Object[0]);
      }

      if(!TextUtils.isEmpty(textFilter)){
         String[] searches = textFilter.split(" ");
         for(String search:searches) {
            whereRaw(" AND (article.title LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%"), new Object[0]);
            whereRaw(" OR article.content LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%") + ")", new Object[0]);
         }
      }else {
         if(categoryId != null && !categoryId.equals(""))
            whereRaw(" AND source_category.category_id=" + categoryId, new Object[0]);
         if(sourceId != null && !sourceId.equals(""))
            whereRaw(" AND source_category.source_id="+ sourceId, new Object[0]);
      }

      Cursor cursor  = context.getContentResolver().query(getContentUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
      return new ArticleCursor(cursor);
   }
}
