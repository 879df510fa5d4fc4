/*
 * Pushes local thread moves to the server. First, a database select runs for the threads carrying
 * the change bit in changesMask. onExecuteCommand then sorts each returned thread by its folder
 * path (payload folders followed by the current folder) into spam, unspam, multi-hop move and
 * removal buckets. These buckets are held by a ThreadsBatcher, which queues server commands on
 * this command in batches. As ThreadPostCommand results arrive, the batcher's set of row ids is
 * adjusted; once nothing more is queued, it queues a database command that clears the change marks
 * for those ids. onDone sets an OK status whatever the individual results.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksAndPayloadDbCmd;
import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd.ThreadsMarksParams;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.SpamThreadCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMovedThreadsCmd" , logLevel = Level.D)
public class SyncMovedThreadsCmd extends BaseMailboxCommand
{
  /**
   * Mask built starting from 0 with only bit 4 set; the same mask selects the changed threads and,
   * in clearMarks, names the mark to clear.
   */
  private final ChangesBitmask changesMask = new ChangesBitmask.Builder(0).setBit(4, true).build();
  /**
   * Per-command buffer; it keeps a back reference to this command so its flushes can queue
   * commands here.
   */
  private final ThreadsBatcher batcher;

  public SyncMovedThreadsCmd( Context context, MailboxContext mailboxContext )
  {
    super( context, mailboxContext );
    this.batcher = new ThreadsBatcher(mailboxContext , context , this);
    // Queued here so the select runs before anything the batcher adds; every later command is
    // derived from its result.
    addCommand( new SelectLocalChangedThreadsDbCmd( context, new SelectLocalChangedThreadsDbCmd.ChangedThreadsParams( mailboxContext.getProfile().getLogin(), changesMask ) ) );
  }

  @Override
  @Nullable
  protected <T> T onExecuteCommand( CommandResult<?, T> cmd )
  {
    // Base handling runs first; the result is returned unchanged after the batching side effects
    // below.
    T result = super.onExecuteCommand( cmd );
    if( cmd instanceof SelectLocalChangedThreadsDbCmd )
    {
      AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> response = ( AsyncDbHandler.CommonResponse<MailThreadRepresentation, ?> ) result;
      // A null response or a cancelled select queues nothing, so neither server commands nor mark
      // clearing follow.
      if( response != null && !cmd.isCancelled() ) {
        List<MailThreadRepresentation> items = response.getList();
        // Spam/unspam and removal are decided per thread; moves are built afterwards over the
        // whole list so hops can be ordered across threads.
        for( MailThreadRepresentation item : items ) {
          distributeThread( batcher , item );
          distributeRemoval( batcher , item );
        }
        distributeThreads( batcher, items );
        // Flush order fixes the queue order: spam requests first, then unspam posts, then moves,
        // then removals to trash.
        batcher.flushSpam();
        batcher.flushPosts();
        batcher.flushMoves();
        batcher.flushRemoved();
      }
    }
    else if( cmd instanceof ThreadPostCommand )
    {
      ThreadPostCommand postCommand = ( ThreadPostCommand ) cmd;
      // Ids of a failed post are dropped from the set so their marks are not cleared; a successful
      // post re-adds its ids, restoring any an earlier failure in this run removed.
      if(ChangedThreadsSyncCommand.isErrorResult(postCommand)) {
        batcher.removeIds( ( ( ThreadPostBaseParams ) postCommand.getParams() ).getRepresentationIds() );
      } else if (ServerCommandBase.statusOK(postCommand.getResult())){
        batcher.addIds( ( ( ThreadPostBaseParams ) postCommand.getParams() ).getRepresentationIds() );
      }

      // The clear command is queued only when no command is left after this result; clearMarks
      // then empties the set, so a repeat call queues nothing.
      if( !hasMoreCommands() ) {
        batcher.clearMarks();
      }

    }
    return result;
  }

  @Override
  protected void onDone()
  {
    super.onDone();
    // Status is OK regardless of how the individual server commands ended.
    setResult(new CommandStatus.OK<Void>());
  }

  /**
   * Queues the thread for the spam or the unspam request depending on its folder path.
   */
  private void distributeThread( ThreadsBatcher batcher , MailThreadRepresentation representation )
  {

    // Example: payload [inbox, spam] with current folder FOLDER_NULL gives [inbox, spam,
    // FOLDER_NULL]; after the next step it is [inbox, spam], which ends in spam, so a
    // representation for inbox goes to the spam batch.
    LinkedList<Long> threadFoldersPathList = getFolderPath( representation );

    // LinkedList.remove(Object) drops only the first FOLDER_NULL; a second one would stay in the
    // path.
    threadFoldersPathList.remove( Long.valueOf( MailBoxFolder.FOLDER_NULL ) );

    // The path is empty when the payload folder list is empty and the current folder id was FOLDER_NULL.
    if( !threadFoldersPathList.isEmpty() && threadFoldersPathList.getLast() == MailBoxFolder.FOLDER_ID_TRASH )
    {
      // A trailing trash entry is dropped, so a path [inbox, spam, trash] is judged as [inbox,
      // spam] and queued for spam.
      threadFoldersPathList.removeLast();
    }

    if( isEndingInSpam( threadFoldersPathList ) )
    {
      // discard last spam folder and wrap to collection
      Collection<MailThreadRepresentation> representationList = buildRepresentations( representation, threadFoldersPathList.subList( 0, threadFoldersPathList.size() - 1 ) );

      // add to spam-moving
      batcher.addToSpam( representationList );
      batcher.collectIds(representationList);

    } else if( isMovable( threadFoldersPathList ) )
    {
      // wrap to collection for the spam folder
      Collection<MailThreadRepresentation> representationList = buildRepresentations( representation, Collections.singletonList( MailBoxFolder.FOLDER_ID_SPAM ) );

      batcher.addToPost( representationList );

      batcher.collectIds(representationList);

    }
  }

  private boolean isEndingInSpam( LinkedList<Long> threadFoldersPathList )
  {
    // Empty path gives false without calling getLast.
    return !threadFoldersPathList.isEmpty() && threadFoldersPathList.getLast() == MailBoxFolder.FOLDER_ID_SPAM;
  }

  @NotNull private LinkedList<Long> getFolderPath( MailThreadRepresentation representation )
  {
    LinkedList<Long> threadFoldersPathList = new LinkedList<>();
    // Payload folders first and the current folder last, so the last entry is the thread's current
    // folder id.
    threadFoldersPathList.addAll( representation.getPayloadAsFoldersList() );
    threadFoldersPathList.add( representation.getFolderId() );
    return threadFoldersPathList;
  }


  /**
   * Builds the multi-hop moves for all threads together; a thread contributes one node per hop of
   * its filtered path.
   */
  void distributeThreads( ThreadsBatcher batcher, List<MailThreadRepresentation> threads )
  {
    List<IndexFoldersThreadNode> allArcs = new ArrayList<>();
    for( MailThreadRepresentation representation : threads )
    {
      LinkedList<Long> folderIdList = getFolderPath( representation );
      folderIdList.remove( Long.valueOf( MailBoxFolder.FOLDER_NULL ) );


      // Paths shorter than two give no source/destination pair; paths ending in the spam folder were
      // already handled by distributeThread.
      if( folderIdList.size() < 2 || folderIdList.getLast() == MailBoxFolder.FOLDER_ID_SPAM )
      {
        continue;
      }

      if( isMovable( folderIdList ) )
      {
        // Example: [spam, F] has no inbox, so spam is replaced, giving [inbox, F]; [inbox, spam,
        // F] already has it, so spam is removed, giving [inbox, F]. Both yield one hop inbox to F.
        if( folderIdList.contains( MailBoxFolder.FOLDER_ID_INBOX ) )
        {
          // the inbox is already in the path; just remove the spam folder
          folderIdList.remove( Long.valueOf( MailBoxFolder.FOLDER_ID_SPAM ) );
        } else
        {
          // put the inbox in place of the spam folder
          folderIdList.set( folderIdList.indexOf( MailBoxFolder.FOLDER_ID_SPAM ), MailBoxFolder.FOLDER_ID_INBOX );
        }
      }

      // Representations are built for every entry but the last, that is each source folder; their
      // row ids join the set whose marks are cleared later.
      Collection<MailThreadRepresentation> representationList = buildRepresentations( representation, folderIdList.subList( 0, folderIdList.size() - 1 ) );

      String threadId = representation.getMailThread().getId();
      String lastMessageId = representation.getLastMessageId();
      int generatedId = representation.getGeneratedId();

      // Each node records its hop position in the path, so hops at the same position from
      // different threads can be grouped.
      List<IndexFoldersThreadNode> arcs = buildNodes( folderIdList, threadId, lastMessageId, generatedId );
      allArcs.addAll( arcs );

      batcher.collectIds( representationList );
    }


    // sort by position
    Collections.sort( allArcs );

    // Collections.sort is stable, so after ordering by position the nodes keep thread order within
    // a position, and every first hop is added before any second hop.
    addNodes( batcher, allArcs );
  }

  private void addNodes( ThreadsBatcher batcher, List<IndexFoldersThreadNode> nodes )
  {
    for( IndexFoldersThreadNode node : nodes )
    {
      batcher.addMove( node );
    }
  }

  /**
   * Groups the folder ids of <code>list</code> into pairs and builds a node for each pair.
   */
  private List<IndexFoldersThreadNode> buildNodes( List<Long> list, String threadId, String lastMessageId, int rowId )
  {
    List<IndexFoldersThreadNode> arcs = new ArrayList<>();
    final int n = 2;
    // Example: [inbox, F] gives one group [inbox, F] and so one node at index 0 with source inbox
    // and destination F.
    List<List<Long>> partition = CommonUtils.partition( list, n, ArrayList.class );
    for( int i = 0; i < partition.size(); i++ )
    {
      List<Long> p = partition.get( i );
      SrcDstFolderPair folderPair = new SrcDstFolderPair( p.get( 0 ), p.get( 1 ) );

      // Every node of this thread carries the same thread id, last message id and row id.
      ThreadTuple threadTuple = new ThreadTuple( threadId, lastMessageId, rowId );
      FoldersThreadNode t = new FoldersThreadNode( folderPair, threadTuple );
      IndexFoldersThreadNode indexFoldersThreadNode = new IndexFoldersThreadNode( i, t );
      arcs.add( indexFoldersThreadNode );
    }
    return arcs;
  }

  /**
   * @param threadFoldersPathList
   *         - hierarchy of the thread's original folders (includes moving)
   *
   * @return whether it makes any sense to move this thread
   */
  private boolean isMovable( LinkedList<Long> threadFoldersPathList )
  {
    // Movable means the spam folder is in the path but the thread's last folder is neither the trash
    // nor FOLDER_NULL.
    return threadFoldersPathList.contains( MailBoxFolder.FOLDER_ID_SPAM )
        && threadFoldersPathList.getLast() != MailBoxFolder.FOLDER_ID_TRASH
        && threadFoldersPathList.getLast() != MailBoxFolder.FOLDER_NULL;
  }

  /**
   * Builds representations of the thread for each of the given folders.
   */
  private Collection<MailThreadRepresentation> buildRepresentations( MailThreadRepresentation origin, List<Long> folderFor )
  {
    // One add per folder: folders [inbox, F] give representations of the same thread for inbox and
    // for F.
    ThreadPostBaseParams.Builder factorial = new ThreadPostBaseParams.Builder();
    for( Long folder : folderFor ) {
      factorial.add( origin, folder );
    }
    return factorial.build();
  }

  private void distributeRemoval( ThreadsBatcher batcher, MailThreadRepresentation representation )
  {
    // Unlike the other paths, FOLDER_NULL is not filtered out here, because it is the marker this
    // check looks for.
    LinkedList<Long> trace = getFolderPath( representation );
    // A thread whose last two path entries are the trash then FOLDER_NULL is queued for removal.
    if (trace.size() >= 2 && trace.getLast() == MailBoxFolder.FOLDER_NULL && trace.get(trace.size() - 2) == MailBoxFolder.FOLDER_ID_TRASH) {
      // Example: payload [inbox, trash] with current folder FOLDER_NULL matches; the thread goes
      // to the removal batch and its row id to the marks set.
      batcher.addRemoved( Collections.singletonList( representation ) );
      batcher.collectIds( Collections.singletonList( representation ) );
    }
  }

  /**
   * Thread id, last message id and row id for one hop; equality needs the same class, both ids and
   * the row id.
   */
  static class ThreadTuple extends Pair<String , String>
  {
    private final int rowId;

    public ThreadTuple( String first, String second, int mRowId )
    {
      super( first, second );
      rowId = mRowId;
    }

    String getThreadId() { return first; }

    String getLastMsgId() { return second; }

    int getRowId() { return rowId; }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder( "ThreadTuple{" );
      sb.append( "threadId=" ).append( getThreadId() );
      sb.append( ", lastMsgId=" ).append( getLastMsgId() );
      sb.append( ", mRowId=" ).append( rowId );
      sb.append( '}' );
      return sb.toString();
    }

    @Override
    public boolean equals( Object o )
    {
      if( this == o ) { return true; }
      if( o == null || getClass() != o.getClass() ) { return false; }
      if( !super.equals( o ) ) { return false; }

      final ThreadTuple that = ( ThreadTuple ) o;

      return rowId == that.rowId;
    }

    @Override
    public int hashCode()
    {
      int result = super.hashCode();
      result = 31 * result + rowId;
      return result;
    }
  }

  /**
   * Source and destination of one hop; ordering is by destination, then by source, while equality
   * and hash use both.
   */
  static class SrcDstFolderPair extends Pair<Long , Long> implements Comparable
  {
    private final Long src;
    private final Long dst;

    @Override
    public int compareTo( @NonNull Object o )
    {
      return compareWith( ( SrcDstFolderPair ) o );
    }

    public SrcDstFolderPair( Long src, Long dst )
    {
      super( src, dst );
      this.src = src;
      this.dst = dst;
    }

    Long getSrc() { return first; }

    Long getDst() { return second; }

    public int compareWith( @NonNull SrcDstFolderPair another )
    {
      int delta = compareLongs( getDst(), another.getDst() );
      if( delta == 0 )
      {
        delta = compareLongs( getSrc(), another.getSrc() );
      }
      return delta;
    }

    /**
     * Long arguments are unboxed; returns -1, 0 or 1.
     */
    private static int compareLongs( long x, long y )
    {
      int delta;
      if( x < y )
      {
        delta = -1;
      } else if( x == y )
      {
        delta = 0;
      } else
      {
        delta = 1;
      }
      return delta;
    }

    @Override
    public boolean equals( Object o )
    {
      if( this == o )
      {
        return true;
      }
      if( !( o instanceof SrcDstFolderPair ) )
      {
        return false;
      }

      SrcDstFolderPair that = ( SrcDstFolderPair ) o;

      if( src != null ? !src.equals( that.src ) : that.src != null )
      {
        return false;
      }
      return dst != null ? dst.equals( that.dst ) : that.dst == null;

    }

    @Override
    public int hashCode()
    {
      int result = 0;
      result += src != null ? src.hashCode() : 0;
      result = 31 * result + ( dst != null ? dst.hashCode() : 0 );
      return result;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder( "SrcDstFolderPair{" );
      sb.append( "src=" ).append( getSrc() );
      sb.append( ", dst=" ).append( getDst() );
      sb.append( '}' );
      return sb.toString();
    }
  }

  /**
   * Hop position paired with its node, used as the grouping key in ThreadsBatcher: equal keys need
   * the same position and folder pair, since FoldersThreadNode equality ignores the thread.
   * Ordering uses the position alone.
   */
  static class IndexFoldersThreadNode extends Pair<Integer , FoldersThreadNode> implements Comparable
  {
    private final Integer index;

    private final FoldersThreadNode t;

    @Override
    public int compareTo( @NonNull Object another )
    {
      IndexFoldersThreadNode o = ( IndexFoldersThreadNode ) another;
      return compareByPosition(o);
    }

    public IndexFoldersThreadNode( Integer index, FoldersThreadNode t )
    {
      super( index, t );
      this.index = index;
      this.t = t;
    }

    Integer getPosition() { return first; }

    FoldersThreadNode getNode() { return second; }

    private static int compareInts( int x, int y )
    {
      int delta;
      if( x < y )
      {
        delta = -1;
      } else if( x == y )
      {
        delta = 0;
      } else
      {
        delta = 1;
      }
      return delta;
    }

    public int compareByPosition( @NonNull IndexFoldersThreadNode o )
    {
      return compareInts( getPosition(), o.getPosition() );
    }

    @Override
    public boolean equals( Object o )
    {
      if( this == o )
      {
        return true;
      }
      if( !( o instanceof IndexFoldersThreadNode ) )
      {
        return false;
      }

      IndexFoldersThreadNode that = ( IndexFoldersThreadNode ) o;

      if( index != null ? !index.equals( that.index ) : that.index != null )
      {
        return false;
      }
      if( t != null ? !t.equals( that.t ) : that.t != null )
      {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode()
    {
      int result = 0;
      result = 31 * result + ( index != null ? index.hashCode() : 0 );
      result = 31 * result + ( t != null ? t.hashCode() : 0 );
      return result;
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder( "IndexFoldersThreadNode{" );
      sb.append( "position=" ).append( getPosition() );
      sb.append( ", FoldersThreadNode=" ).append( getNode() );
      sb.append( '}' );
      return sb.toString();
    }

    /**
     * Rebuilds a minimal representation for the move request: the hop's source as current folder
     * and the row id as id; other fields keep their defaults.
     */
    MailThreadRepresentation toMailThreadRepresentation() {
      MailThreadRepresentation representation = new MailThreadRepresentation();
      MailThread thread = new MailThread();

      thread.setId( getNode().second.getThreadId() );
      representation.setLastMessageId( getNode().second.getLastMsgId() );
      representation.setMailThread( thread );
      representation.setFolderId( getNode().first.getSrc() );
      representation.setId( getNode().second.getRowId() );
      return representation;
    }

  }

  /**
   * Equality and hash use only the folder pair, so nodes of different threads for the same hop are
   * equal.
   */
  static class FoldersThreadNode extends Pair<SrcDstFolderPair , ThreadTuple>
  {
    private final SrcDstFolderPair folders;
    private final ThreadTuple threadTuple;

    public FoldersThreadNode( SrcDstFolderPair folders, ThreadTuple threadTuple )
    {
      super( folders, threadTuple );
      this.folders = folders;
      this.threadTuple = threadTuple;
    }

    @Override
    public boolean equals( Object o )
    {
      if( this == o ) { return true; }
      if( !( o instanceof FoldersThreadNode ) ) { return false; }

      FoldersThreadNode t = ( FoldersThreadNode ) o;
      return first.equals( t.first );

    }

    @Override
    public int hashCode()
    {
      return first.hashCode();
    }

    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder( "FoldersThreadNode{" );
      sb.append( "mFirst=" ).append( folders );
      sb.append( ", mSecond=" ).append( threadTuple );
      sb.append( '}' );
      return sb.toString();
    }
  }

  /**
   * Collects per-kind thread lists and the row ids whose marks are to be cleared; each flush
   * splits its list into batches, queues one server command per batch on the owner and empties the
   * list.
   */
  static class ThreadsBatcher
  {
    private int batchSize = 100;
    private final MailboxContext mailboxContext;
    private final Context context;
    private Collection<MailThreadRepresentation> spamThreads = new ArrayList<>();
    private Collection<MailThreadRepresentation> postThreads = new ArrayList<>();
    private Map<IndexFoldersThreadNode, Collection<MailThreadRepresentation>> moveGroups = new LinkedHashMap<>();
    private Collection<MailThreadRepresentation> removedThreads = new ArrayList<>();
    /**
     * TreeSet keeps ids unique and sorted, so a thread collected twice is cleared once.
     */
    private Collection<Integer> threadIds = new TreeSet<>();
    private final SyncMovedThreadsCmd owner;

    ThreadsBatcher( @NonNull MailboxContext mailboxContext, @NonNull Context context , @NonNull SyncMovedThreadsCmd owner )
    {
      this.mailboxContext = mailboxContext;
      this.context = context;
      this.owner = owner;
    }

    public void addToSpam( Collection<MailThreadRepresentation> spamThreads )
    {
      this.spamThreads.addAll( spamThreads );
    }

    public void addToPost( Collection<MailThreadRepresentation> postThreads )
    {
      this.postThreads.addAll( postThreads );
    }

    public void addMove( IndexFoldersThreadNode t )
    {
      // Example: two threads both moving inbox to F at position 0 share one key, so their
      // representations end up in one MoveThreadCommand batch; the first inserted node stays the
      // map key.
      Collection<MailThreadRepresentation> threads = this.moveGroups.get( t );
      if( threads == null ) {
        threads = new ArrayList<>();
        this.moveGroups.put( t, threads );
      }
      threads.add( t.toMailThreadRepresentation() );
    }

    public void addRemoved( Collection<MailThreadRepresentation> removedThreads )
    {
      this.removedThreads.addAll( removedThreads );
    }

    public void collectIds( Collection<MailThreadRepresentation> representationList )
    {
      for( MailThreadRepresentation value : representationList ) {
        threadIds.add( value.getId() );
      }
    }

    public void addIds( Set<Integer> ids ) { threadIds.addAll( ids ); }

    public void removeIds( Collection<Integer> ids) { threadIds.removeAll( ids ); }

    public void flushRemoved()
    {
      for( Collection<MailThreadRepresentation> batch : split( removedThreads ) ) {
        ThreadPostBaseParams.Builder factorial = new ThreadPostBaseParams.Builder();
        for( MailThreadRepresentation value : batch ) {
          // Every removed thread is posted with the trash folder as its folder.
          factorial.add( value, MailBoxFolder.FOLDER_ID_TRASH );
        }
        enqueue( factorial );
      }
      removedThreads.clear();
    }

    void enqueue( ThreadPostBaseParams.Builder factorial )
    {
      owner.addCommand( new RemoveThreadCommand( context, new ThreadPostBaseParams( mailboxContext, factorial.build() ) ) );
    }

    public void flushMoves() {
      for( Map.Entry<IndexFoldersThreadNode, Collection<MailThreadRepresentation>> entry : moveGroups.entrySet() ) {
        // The destination of the key's hop is the target folder for every representation in the
        // group.
        Long threadFolder = entry.getKey().getNode().first.getDst();
        for( Collection<MailThreadRepresentation> batch: split( entry.getValue() ) ) {
          moveThreads(threadFolder, batch);
        }
      }
      moveGroups.clear();
    }

    void moveThreads( Long threadFolder, Collection<MailThreadRepresentation> batch )
    {
      owner.addCommand( new MoveThreadCommand( context, new MoveThreadCommand.Params( mailboxContext, threadFolder, batch ) ) );
    }

    public void flushPosts()
    {
      // Unspam posts go out as UnspamThreadCommand, spam as SpamThreadCommand, each wrapping the
      // batch directly.
      for( Collection<MailThreadRepresentation> batch : split( postThreads ) ) {
        postBatch( batch );
      }
      postThreads.clear();
    }

    private void postBatch( Collection<MailThreadRepresentation> batch ) {
      owner.addCommand( new UnspamThreadCommand( context, new ThreadPostBaseParams( mailboxContext, batch ) ) );
    }

    public void flushSpam()
    {
      for( Collection<MailThreadRepresentation> batch : split( spamThreads ) ) {
        spamBatch( batch );
      }
      spamThreads.clear();
    }

    private void spamBatch( Collection<MailThreadRepresentation> batch )
    {
      owner.addCommand( new SpamThreadCommand( context, new SpamThreadCommand.Params( mailboxContext, batch ) ) );
    }

    public void clearMarks()
    {
      if (!threadIds.isEmpty()) {
        owner.addCommand(new ClearThreadsMarksAndPayloadDbCmd(context, new ThreadsMarksParams(threadIds, owner.changesMask)));
        threadIds.clear();
      }
    }

    /**
     * Splits into batches of at most batchSize. Example: 250 items give 3 buckets of 100, 100 and
     * 50.
     */
    public <T> Collection<Collection<T>> split( Collection<T> target ) {
      if( target.isEmpty() ) {
        // degenerate case
        return Collections.emptyList();
      }

      // The input collection itself is returned, not a copy, when it fits in one batch.
      if (target.size() <= batchSize) {
        // fits into a single batch
        return Collections.singletonList(target);
      }

      // Bucket count is a ceiling division: 101 items give (101 + 99) / 100 = 2 buckets.
      ArrayList<Collection<T>> partitions = new ArrayList<>();

      // allocate buckets
      for (int i = 0; i < (target.size() + batchSize - 1) / batchSize; ++i) {
        partitions.add(new ArrayList<T>(batchSize));
      }

      // throw into buckets
      int i = 0;
      for (T e : target) {
        // Item i goes to bucket i / batchSize, so the item at index 100 of 101 lands in bucket 1.
        partitions.get(i / batchSize).add(e);
        i++;
      }

      return partitions;
    }
  }
}
